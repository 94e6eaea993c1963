/*
 * Receives the network-failure callback of LoginActivity's requests and reports it as an analytics
 * error event tagged with the activity's class name and the Volley message.
 */
package tv.talbetro.talbetro.activity;

import com.android.volley.VolleyError;

import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.net.RequestHandler;

/**
 * Logs a failed server-status request; the session is kept.
 */
class LoginErrorHandler implements RequestHandler.ResponseListener {
    final LoginActivity activity;

    LoginErrorHandler(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(long requestCode, VolleyError error) {
        // Any exception while reporting, including a null error's getMessage, is swallowed, so a
        // failed report cannot crash the login screen.
        try {
            AnalyticsEvents.logError(activity, activity.getLocalClassName(), "ResponseError", error.getMessage());
        } catch (Exception ignored) {
        }
    }
}
