/*
 * Tab strip scroll listener for RecentlyWatchedFragment that shows the left arrow while isStart is
 * true and the right arrow while isEnd is true, and hides each with GONE otherwise. bindViews
 * assigns both arrow fields before installing this listener, so they are set when it is called.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;

import tv.talbetro.talbetro.widget.CustomTabLayout;

class TabSwitchListener implements CustomTabLayout.ScrollListener {

    final RecentlyWatchedFragment fragment;

    TabSwitchListener(RecentlyWatchedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStartChanged(boolean isStart) {
        if (isStart) {
            fragment.leftArrow.setVisibility(View.VISIBLE);
        } else {
            fragment.leftArrow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEndReachedChanged(boolean isEnd) {
        if (isEnd) {
            fragment.rightArrow.setVisibility(View.VISIBLE);
        } else {
            fragment.rightArrow.setVisibility(View.GONE);
        }
    }
}
