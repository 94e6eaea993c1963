// Stands in for Play services' GoogleApiAvailability on a device that has Play services.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    /** getInstance. */
    public static GoogleApiAvailability b() {
        return instance;
    }

    /** isGooglePlayServicesAvailable: always SUCCESS here. */
    public int a(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** isUserResolvableError: missing (1), update required (2), disabled (3) or invalid (9). */
    public boolean b(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    /** showErrorDialogFragment: there is no Play services error dialog to show here. */
    public boolean b(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        return false;
    }
}
