/*
 * Applies the chosen language in two places: it broadcasts it to the movie pager fragments and
 * sets it on the movies fragment's own adapter.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;
import android.widget.AdapterView;

class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {

    final MoviesFragment host;

    LanguageSelectedListener(MoviesFragment host) {
        this.host = host;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first spinner entry means any language and is sent as the pattern .* to match
        // everything. Any other entry sends the item's text as it appears.
        if (position == 0) {
            MoviePagerFragment.sendLanguage(host.getActivity(), ".*");
            host.adapter.setLanguage(".*");
        } else {
            MoviePagerFragment.sendLanguage(host.getActivity(),
                    host.languageSpinner.getItemAtPosition(position).toString());
            host.adapter.setLanguage(host.languageSpinner.getItemAtPosition(position).toString());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
