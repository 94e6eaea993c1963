/*
 * Dialog click handler that decides how to proceed toward a video download on MainActivity. It
 * reads the cast setting from a new CastManager. If cast is enabled, it first asks for
 * confirmation and hands that manager to CastDisableConfirmListener; otherwise it starts the
 * download at once.
 */
package tv.talbetro.talbetro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.util.CastManager;

class CastToggleClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CastToggleClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CastManager castSettings = new CastManager(activity);
        // Choosing No passes a null listener, so the dialog simply closes and no download starts.
        if (castSettings.isCastEnabled()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.confirmation_disable_chrome_cast)
                    .setPositiveButton(R.string.yes, new CastDisableConfirmListener(this, castSettings))
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            activity.startVideoDownload();
        }
    }
}
