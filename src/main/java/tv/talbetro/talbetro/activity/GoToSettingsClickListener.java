package tv.talbetro.talbetro.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings, where a refused permission can be granted.
 */
class GoToSettingsClickListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    GoToSettingsClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The settings details screen takes the app as a "package:" URI built from this app's own
        // package name.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
