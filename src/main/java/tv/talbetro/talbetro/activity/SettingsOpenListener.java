package tv.talbetro.talbetro.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog handler that opens the app settings screen from the movie or channel details screen.
 */
class SettingsOpenListener implements DialogInterface.OnClickListener {
    final Activity activity;

    SettingsOpenListener(Activity movieDetailsActivity) {
        this.activity = movieDetailsActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
    }
}
