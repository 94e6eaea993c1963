/*
 * A multipart request whose headers are derived from the encoded body and the session's access
 * token.
 */
package tv.talbetro.talbetro.net;

import com.android.volley.Response;
import tv.talbetro.talbetro.SessionManager;

import java.util.Map;

final class SettingsMultipartRequest extends MultipartRequest {
    final SessionManager settings;

    SettingsMultipartRequest(int method, String url, Map<String, String> params, Response.Listener<String> listener,
                                     Response.ErrorListener errorListener, SessionManager settings) {
        super(method, url, params, listener, errorListener);
        this.settings = settings;
    }

    @Override
    public Map<String, String> getHeaders() {
        // getBody() rebuilds the whole multipart text on each call; it is decoded here with the
        // platform default charset.
        String body = new String(getBody());
        return RequestGenerator.buildAuthHeaders(body, settings.getAccessToken());
    }
}
