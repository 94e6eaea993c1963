/*
 * Dialog click handler for the movie details screen: whichever button it is attached to, it
 * disables the activity's action button and then calls startAction(true).
 */
package tv.talbetro.talbetro.activity;

import android.content.DialogInterface;

class MovieDetailsConfirmListener implements DialogInterface.OnClickListener {

    final MovieDetailsActivity activity;

    MovieDetailsConfirmListener(MovieDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.actionButton.setEnabled(false);
        activity.startAction(true);
    }

}
