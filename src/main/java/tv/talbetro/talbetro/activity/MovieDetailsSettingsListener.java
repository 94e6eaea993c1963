/*
 * Dialog click handler that opens SettingsActivity from the movie details screen, whichever dialog
 * button was pressed.
 */
package tv.talbetro.talbetro.activity;

import android.content.DialogInterface;
import android.content.Intent;

class MovieDetailsSettingsListener implements DialogInterface.OnClickListener {

    final MovieDetailsActivity activity;

    MovieDetailsSettingsListener(MovieDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

}
