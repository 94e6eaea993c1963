/*
 * Click handler that forwards any click to the activity's playMovie, ignoring which view was
 * clicked.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;

class PlayButtonListener implements View.OnClickListener {
    final MovieDetailsActivity activity;

    PlayButtonListener(MovieDetailsActivity movieDetailsActivity) {
        this.activity = movieDetailsActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.playMovie();
    }
}
