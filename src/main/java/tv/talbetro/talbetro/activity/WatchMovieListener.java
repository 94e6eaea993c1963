/*
 * Dialog click handler that opens WatchMovieActivity for the activity's movie, passed as
 * extraMovie with extraCastToDevice false; the dialog and the pressed button are not read.
 */
package tv.talbetro.talbetro.activity;

import android.content.DialogInterface;
import android.content.Intent;

class WatchMovieListener implements DialogInterface.OnClickListener {
    final MovieDetailsActivity activity;

    WatchMovieListener(MovieDetailsActivity movieDetailsActivity) {
        this.activity = movieDetailsActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(this.activity, WatchMovieActivity.class);
        intent.putExtra("extraMovie", this.activity.movie);
        intent.putExtra("extraCastToDevice", false);
        this.activity.startActivity(intent);
    }
}
