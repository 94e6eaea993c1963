/*
 * Layout listener that hides the poster overlay when the activity's poster is not on screen after
 * layout.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;
import android.view.ViewTreeObserver;

import tv.talbetro.talbetro.util.NetworkUtils;

class PosterVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MovieDetailsActivity activity;

    PosterVisibilityListener(MovieDetailsActivity movieDetailsActivity) {
        this.activity = movieDetailsActivity;
    }

    @Override
    public void onGlobalLayout() {
        // Removed on the first layout pass, so the visibility check runs only once.
        this.activity.poster.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (!NetworkUtils.isViewOnScreen(this.activity.poster)) {
            this.activity.posterOverlay.setVisibility(View.GONE);
        }
    }
}
