package tv.talbetro.talbetro.activity;

import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.net.RequestHandler;

/**
 * Receives the server-status body for a user who is already logged in; an account error in it
 * logs the user out with its message.
 */
class LoginResponseHandler implements RequestHandler.ErrorListener {
    final LoginActivity activity;

    LoginResponseHandler(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * A body that is not JSON is not handled as an account error; it is only logged raw as a JSON
     * error.
     */
    @Override
    public void onError(long requestCode, String body) {
        try {
            activity.handleErrorResponse(new JSONObject(body), requestCode);
        } catch (JSONException e) {
            try {
                AnalyticsEvents.logError(activity, activity.getLocalClassName(), "JsonError", body);
            } catch (Exception ignored) {
            }
        }
    }
}
