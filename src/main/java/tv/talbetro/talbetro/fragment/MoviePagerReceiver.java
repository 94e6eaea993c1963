/*
 * Applies a broadcast language or search query to its movie page, then refreshes the page.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MoviePagerReceiver extends BroadcastReceiver {
    final MoviePagerFragment moviePager;

    MoviePagerReceiver(MoviePagerFragment host) {
        moviePager = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A language extra takes priority. Any intent without one is treated as a search query,
        // and if the query extra is also missing, getStringExtra returns null and the query is set
        // to null.
        if (intent.hasExtra("argLanguage")) {
            moviePager.language = intent.getStringExtra("argLanguage");
        } else {
            moviePager.searchQuery = intent.getStringExtra("argSearchQuery");
        }

        moviePager.refresh();
    }
}
