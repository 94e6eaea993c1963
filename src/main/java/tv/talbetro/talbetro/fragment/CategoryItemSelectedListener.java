/*
 * On a spinner selection, picks a language filter and passes it both to the fragment's pager
 * adapter and to DocumentaryPagerFragment.sendLanguageFilter with the fragment's activity.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;
import android.widget.AdapterView;

class CategoryItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final DocumentaryFragment fragment;

    CategoryItemSelectedListener(DocumentaryFragment f) {
        fragment = f;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String language;

        // Position 0 uses the pattern ".*"; any other position ignores the tapped item and reads
        // the language spinner's current selection.
        if (position == 0) {
            language = ".*";
        } else {
            language = fragment.languageSpinner.getSelectedItem().toString();
        }

        fragment.pagerAdapter.setLanguageFilter(language);
        DocumentaryPagerFragment.sendLanguageFilter(fragment.getActivity(), language);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
