/*
 * Click handler that calls loadDetails again, the same method DetailsLoadRunnable calls when no
 * cast is loaded.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;

class RetryButtonListener implements View.OnClickListener {
    final MovieDetailsActivity activity;

    RetryButtonListener(MovieDetailsActivity movieDetailsActivity) {
        this.activity = movieDetailsActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.loadDetails();
    }
}
