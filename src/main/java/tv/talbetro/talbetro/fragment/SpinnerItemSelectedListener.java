/*
 * Applies the language spinner choice to the ChannelsFragment grid filter and its heading.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;
import android.widget.AdapterView;

import tv.talbetro.talbetro.R;

class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener
{
	final ChannelsFragment fragment;

	SpinnerItemSelectedListener(ChannelsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// the first entry shows every channel
		if (position == 0)
		{
			// The pattern .* matches every country string, and the heading switches to the
			// all-channels text.
			fragment.channelAdapter.filterByCountry(".*");
			fragment.languageLabel.setText(R.string.all_tv_channels);
		}
		else
		{
			// The label shows the trimmed language, while the filter gets the entry exactly as
			// listed.
			String language = fragment.languageAdapter.getItem(position);
			fragment.channelAdapter.filterByCountry(language);
			fragment.languageLabel.setText(fragment.getString(R.string.channel_language_format, language.trim()));
		}

		// After every choice the grid scrolls back to the first item of the new filtered list.
		fragment.recyclerView.scrollToPosition(0);
	}

	/**
	 * Leaves the current filter and heading unchanged.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
