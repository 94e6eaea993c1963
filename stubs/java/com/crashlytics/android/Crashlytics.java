// Stands in for Crashlytics: its lines and exceptions go to the log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal", throwable);
    }
}
