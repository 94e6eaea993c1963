/*
 * Click handler that calls the static MovieDetailsActivity.toggleDetails with false for its
 * activity, whatever view was clicked.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;

class ReloadButtonListener implements View.OnClickListener {
    final MovieDetailsActivity activity;

    ReloadButtonListener(MovieDetailsActivity movieDetailsActivity) {
        this.activity = movieDetailsActivity;
    }

    @Override
    public void onClick(View view) {
        MovieDetailsActivity.toggleDetails(this.activity, false);
    }
}
