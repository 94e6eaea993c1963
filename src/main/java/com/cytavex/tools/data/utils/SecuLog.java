/*
 * Writes messages to the Android error log under the tag "SecuLog", only while enabled is true.
 */
package com.cytavex.tools.data.utils;

import android.util.Log;

public class SecuLog {

    /**
     * Starts false and nothing in this class sets it, so log drops every message.
     */
    private static boolean enabled = false;

    public static void log(String msg) {
        if (enabled) {
            Log.e("SecuLog", msg);
        }
    }
}
