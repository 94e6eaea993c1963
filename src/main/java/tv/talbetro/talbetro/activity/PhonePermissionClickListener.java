/*
 * Dialog button handler for LoginActivity that sends the runtime request for the phone-state
 * permission; the answer comes back to the activity.
 */
package tv.talbetro.talbetro.activity;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Asks for READ_PHONE_STATE with request code 2, which onRequestPermissionsResult matches.
 */
class PhonePermissionClickListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    PhonePermissionClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and button index are ignored, so the request goes out from any button this
        // listener is attached to.
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, 2);
    }
}
