/*
 * Stores and reads string values under a tag key in one private SharedPreferences file. Both
 * methods open the file by the same name, so the two names must stay in step, and a missing key
 * reads back as null.
 */
package tv.talbetro.talbetro.net;

import android.content.Context;
import android.content.SharedPreferences;

public class CachePrefs {
    public static void putPreference(Context context, String tag, String data) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "tv.talbetro.talbetro.CacheSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tag, data);
        editor.apply();
    }

    public static String getPreference(Context context, String tag) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "tv.talbetro.talbetro.CacheSharedPreferences", Context.MODE_PRIVATE);
        String data = sharedPreferences.getString(tag, null);
        return data;
    }
}
