/*
 * Shows or hides the movies fragment's scroll arrows as the custom tab strip reports reaching its
 * start or its end.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;

import tv.talbetro.talbetro.widget.CustomTabLayout;

class TabVisibilityBinder implements CustomTabLayout.ScrollListener {

    final MoviesFragment host;

    TabVisibilityBinder(MoviesFragment host) {
        this.host = host;
    }

    @Override
    public void onScrollStartChanged(boolean startReached) {
        // Each arrow is visible while its flag is true and set to GONE otherwise. The left arrow
        // follows the start flag and the right arrow follows the end flag.
        if (startReached) {
            host.leftArrow.setVisibility(View.VISIBLE);
        } else {
            host.leftArrow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEndReachedChanged(boolean endReached) {
        if (endReached) {
            host.rightArrow.setVisibility(View.VISIBLE);
        } else {
            host.rightArrow.setVisibility(View.GONE);
        }
    }
}
