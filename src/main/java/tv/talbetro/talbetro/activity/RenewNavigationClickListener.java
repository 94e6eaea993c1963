/*
 * Dialog button handler that starts RenewActivity from LoginActivity and passes the login form's
 * current username and password as extras.
 */
package tv.talbetro.talbetro.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens the renewal screen with the credentials typed in the login form.
 */
class RenewNavigationClickListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    RenewNavigationClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(activity, RenewActivity.class);
        // Both fields are read when the button is tapped, so RenewActivity receives exactly what
        // is in the form at that moment, empty text included.
        intent.putExtra("extraUsername", activity.usernameLayout.getEditText().getText().toString());
        intent.putExtra("extraPassword", activity.passwordLayout.getEditText().getText().toString());
        activity.startActivity(intent);
    }
}
