/*
 * Starts an activity, passing the options bundle only on newer platforms.
 */
package tv.talbetro.talbetro.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class IntentLauncher {
    public static void startActivity(Activity activity, Intent intent, Bundle bundle) {
        // The check is strictly greater, so API 21 itself takes the else branch and the bundle is
        // dropped.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            activity.startActivity(intent, bundle);
        } else {
            activity.startActivity(intent);
        }
    }
}
