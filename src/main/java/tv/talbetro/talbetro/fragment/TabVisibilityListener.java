/*
 * Shows or hides the DocumentaryFragment's left and right arrows as the custom tab layout reports
 * changes at its scroll edges. Each arrow is VISIBLE when its flag is true and GONE otherwise, so
 * a hidden arrow takes no layout space.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;

import tv.talbetro.talbetro.widget.CustomTabLayout;

class TabVisibilityListener implements CustomTabLayout.ScrollListener {
    final DocumentaryFragment fragment;

    TabVisibilityListener(DocumentaryFragment f) {
        fragment = f;
    }

    @Override
    public void onScrollStartChanged(boolean scrolledToStart) {
        if (scrolledToStart) {
            fragment.leftArrow.setVisibility(View.VISIBLE);
        } else {
            fragment.leftArrow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEndReachedChanged(boolean scrolledToEnd) {
        if (scrolledToEnd) {
            fragment.rightArrow.setVisibility(View.VISIBLE);
        } else {
            fragment.rightArrow.setVisibility(View.GONE);
        }
    }
}
