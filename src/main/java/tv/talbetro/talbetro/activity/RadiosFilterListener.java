/*
 * Reacts to the language spinner by filtering the radio list and updating the label above it. It
 * then scrolls the list back to its first item.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;
import android.widget.AdapterView;

import tv.talbetro.talbetro.R;

class RadiosFilterListener implements AdapterView.OnItemSelectedListener {
	final RadiosActivity activity;

	RadiosFilterListener(RadiosActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		// Position 0 passes ".*" rather than a spinner label, and it shows the all-channels text.
		if (i == 0) {
			activity.radioAdapter.filterByCategory(".*");
			activity.languageLabel.setText(R.string.all_radio_channels);
		} else {
			final String selection = activity.languageSpinner.getSelectedItem().toString();

			activity.radioAdapter.filterByCategory(selection);
			// The selection is trimmed only for the label, and the untrimmed text is what goes to
			// filterByCategory.
			activity.languageLabel.setText(activity.getString(R.string.channel_language_format, selection.trim()));
		}

		activity.recyclerView.scrollToPosition(0);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}
}
