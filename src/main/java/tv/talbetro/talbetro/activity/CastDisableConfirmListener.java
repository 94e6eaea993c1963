/*
 * Handles the positive answer of the confirmation dialog built by CastToggleClickListener: it sets
 * the cast setting enabled through the shared CastManager, then starts the video download on that
 * listener's activity.
 */
package tv.talbetro.talbetro.activity;

import android.content.DialogInterface;

import tv.talbetro.talbetro.util.CastManager;

class CastDisableConfirmListener implements DialogInterface.OnClickListener {
    final CastToggleClickListener toggleListener;
    final CastManager castSettings;

    CastDisableConfirmListener(CastToggleClickListener toggleListener, CastManager castSettings) {
        this.toggleListener = toggleListener;
        this.castSettings = castSettings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        castSettings.setEnabled(true);
        toggleListener.activity.startVideoDownload();
    }
}
