/*
 * Sends a back press to the activity held by the owning forwarder's CastManager whenever the
 * dialog it is attached to is dismissed, however that happens.
 */
package tv.talbetro.talbetro.util;

import android.app.Activity;
import android.content.DialogInterface;

class BackPressDismissListener implements DialogInterface.OnDismissListener {
    final SessionForwarder owner;

    BackPressDismissListener(SessionForwarder owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((Activity) owner.controller.activityRef.get()).onBackPressed();
    }
}
