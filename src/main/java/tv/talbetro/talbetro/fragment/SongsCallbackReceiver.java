/*
 * Applies SongsPagerFragment's local broadcasts to its state. A search query or language updates
 * that field and refilters the adapter with both current filters. Any other broadcast selects a
 * song by id.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SongsCallbackReceiver extends BroadcastReceiver {

    final SongsPagerFragment pagerFragment;

    SongsCallbackReceiver(SongsPagerFragment pagerFragment) {
        this.pagerFragment = pagerFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras are checked in order, so an intent carrying both a query and a language applies
        // only the query.
        if (intent.hasExtra(SongsPagerFragment.EXTRA_SEARCH_QUERY)) {
            pagerFragment.searchQuery = intent.getStringExtra(SongsPagerFragment.EXTRA_SEARCH_QUERY);
            pagerFragment.adapter.filterSongs(pagerFragment.searchQuery, pagerFragment.language);
        } else if (intent.hasExtra(SongsPagerFragment.EXTRA_LANGUAGE)) {
            pagerFragment.language = intent.getStringExtra(SongsPagerFragment.EXTRA_LANGUAGE);
            pagerFragment.adapter.filterSongs(pagerFragment.searchQuery, pagerFragment.language);
        } else {
            // Reached by any intent without either filter extra; a missing id defaults to 0, and
            // the adapter then selects by that id.
            pagerFragment.currentItemId = intent.getIntExtra(SongsPagerFragment.EXTRA_CURRENT_ITEM_ID, 0);
            pagerFragment.adapter.selectById(pagerFragment.currentItemId);
        }
    }

}
