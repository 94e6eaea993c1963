/*
 * Runs a status check through GoogleApiAvailability, stores whether it returned SUCCESS, and then
 * always calls the callback synchronously, even when api.b is also called. The
 * PlayServicesCancelListener built here reads callback back through the package-visible field.
 */
package tv.talbetro.talbetro.util;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker {
    AvailabilityCallback callback;
    private boolean available;

    public PlayServicesChecker(AvailabilityCallback callback) {
        this.callback = callback;
    }

    public void checkPlayServices(Activity activity, int resultCode) {
        GoogleApiAvailability api = GoogleApiAvailability.b();
        int check = api.a(activity);
        // Any non-SUCCESS code marks it unavailable; only when api.b(check) is true is a
        // PlayServicesCancelListener passed on together with resultCode.
        if (check != ConnectionResult.SUCCESS) {
            available = false;
            if (api.b(check)) {
                api.b(activity, check, resultCode,
                        new PlayServicesCancelListener(this, activity));
            }
        } else {
            available = true;
        }
        callback.onComplete();
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public interface AvailabilityCallback {
        public void onComplete();
    }
}
