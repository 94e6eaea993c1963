/*
 * Dialog button handler that sets the cast setting enabled through the given CastManager and then
 * has MainActivity sync its messages; it ignores which dialog or button fired.
 */
package tv.talbetro.talbetro.activity;

import android.content.DialogInterface;

import tv.talbetro.talbetro.util.CastManager;

class CastDisableOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final CastManager castSettings;

    CastDisableOkListener(MainActivity activity, CastManager castSettings) {
        this.activity = activity;
        this.castSettings = castSettings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        castSettings.setEnabled(true);
        activity.syncMessages();
    }
}
