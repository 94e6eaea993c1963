/*
 * A JSON request whose headers are built at send time from the encoded body text and the session's
 * access token.
 */
package tv.talbetro.talbetro.net;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import tv.talbetro.talbetro.SessionManager;

import java.util.Map;

import org.json.JSONObject;

final class JsonSettingsRequest extends JsonObjectRequest {
    final SessionManager settings;

    JsonSettingsRequest(int method, String url, JSONObject params, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener, SessionManager settings) {
        super(method, url, params, listener, errorListener);
        this.settings = settings;
    }

    @Override
    public Map<String, String> getHeaders() {
        byte[] body = getBody();
        // With no body an empty string is passed instead; body bytes are decoded with the platform
        // default charset.
        return body != null ? RequestGenerator.buildAuthHeaders(new String(body), settings.getAccessToken()) :
                RequestGenerator.buildAuthHeaders("", settings.getAccessToken());
    }
}
