/*
 * Handed out by PlayServicesChecker; on cancel it shows an alert naming the app, with an OK button
 * that only dismisses it, then reports completion.
 */
package tv.talbetro.talbetro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import tv.talbetro.talbetro.R;

/**
 * Shows a notice when the Play Services dialog is cancelled.
 */
class PlayServicesCancelListener implements DialogInterface.OnCancelListener {
    final PlayServicesChecker owner;
    final Activity activity;

    PlayServicesCancelListener(PlayServicesChecker owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setMessage(
                activity.getString(R.string.google_play_service_update_cancel,
                        activity.getString(R.string.app_name)))
                .setPositiveButton(R.string.ok, null).show();
        // checkPlayServices already called onComplete, so after a cancel the callback runs a
        // second time here.
        owner.callback.onComplete();
    }
}
