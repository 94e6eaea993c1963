/*
 * Turns a language spinner selection into a filter pattern for the owning SongsFragment. Position
 * 0 maps to ".*", which matches any text; any other position uses the spinner's selected item
 * text. The pattern is set on the pager adapter and broadcast through SongsPagerFragment.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;
import android.widget.AdapterView;

class FilterSelectionListener implements AdapterView.OnItemSelectedListener
{
	final SongsFragment owner;

	FilterSelectionListener( SongsFragment owner )
	{
		this.owner = owner;
	}

	@Override
	public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
	{
		String filter ;
		if ( position == 0 )
		{
			filter = ".*";
		} else
		{
			filter = owner.languageSpinner.getSelectedItem().toString();
		}

		owner.pagerAdapter.setPattern( filter );
		SongsPagerFragment.broadcastLanguage( owner.getActivity() , filter );
	}

	@Override
	public void onNothingSelected( AdapterView<?> parent )
	{
	}
}
