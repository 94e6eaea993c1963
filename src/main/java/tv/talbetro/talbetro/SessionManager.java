package tv.talbetro.talbetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.UUID;

import tv.talbetro.talbetro.activity.LoginActivity;

/**
 * The session of the logged-in user, kept in preferences: a user is logged in while an access
 * token is stored.
 */
public class SessionManager {
    private static SessionManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private SessionManager(Context context) {
        this.context = context;
        // All session keys share this private file; logout removes only some of them.
        preferences = context.getSharedPreferences("tv.talbetro.talbetro.SessionPreferences", Context.MODE_PRIVATE);
    }

    /**
     * The session of the application the context belongs to.
     */
    public static synchronized SessionManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Keyed on the application context, so no activity is held. A different application
        // context gets a new instance.
        if (instance == null || instance.context != application) {
            instance = new SessionManager(application);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        // An empty string counts as logged in; only a missing token means logged out.
        return getAccessToken() != null;
    }

    public String getAccessToken() {
        return preferences.getString("accessToken", null);
    }

    /**
     * Same as getAccessToken.
     */
    public String getToken() {
        return getAccessToken();
    }

    public void setAccessToken(String token) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once. A null token removes the key and so logs out.
        preferences.edit().putString("accessToken", token).apply();
    }

    public String getUsername() {
        return preferences.getString("username", null);
    }

    public void setUsername(String username) {
        preferences.edit().putString("username", username).apply();
    }

    public void setLangId(int langId) {
        preferences.edit().putInt("langId", langId).apply();
    }

    public void setCountryId(int countryId) {
        preferences.edit().putInt("countryId", countryId).apply();
    }

    public boolean getShowScratchCard() {
        return preferences.getBoolean("showScratchCard", false);
    }

    public void setShowScratchCard(boolean show) {
        preferences.edit().putBoolean("showScratchCard", show).apply();
    }

    /**
     * An id made once for this installation and kept across logins.
     */
    public String getDeviceId(Context context) {
        // logout leaves deviceId in place, so the id survives logouts and changes only when the
        // app's data is cleared.
        String deviceId = preferences.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * "tablet" on large screens, otherwise "mobile".
     */
    public String getScreenType() {
        // LARGE and XLARGE count as tablet. Small, normal and undefined sizes count as mobile.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "mobile";
    }

    /**
     * Ends the session and returns to the login screen, which shows the message if there is one.
     * The user name is kept until the next login.
     */
    public void logout(Activity activity, String message) {
        // One edit removes the session keys together; username and deviceId stay.
        preferences.edit().remove("accessToken").remove("langId").remove("countryId").remove("showScratchCard").apply();
        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to signed-in
        // screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (message != null) {
            intent.putExtra("extraMessage", message);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Logout ordered by the server, for example when the account has expired.
     */
    public void forceLogout(Activity activity, String message) {
        logout(activity, message);
    }
}
