package tv.talbetro.talbetro.net;

import c.a.a.a.l;
import c.a.a.t;
import tv.talbetro.talbetro.SessionManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request that signs its headers from the request body and the session's access token.
 */
final class JsonSettingsRequest extends l {
    final SessionManager settings;

    JsonSettingsRequest(int method, String url, JSONObject params, t.b_2<JSONObject> listener,
                                t.a_2 errorListener, SessionManager settings) {
        super(method, url, params, listener, errorListener);
        this.settings = settings;
    }

    /**
     * A null body is signed as an empty string, so the header builder never gets null.
     */
    @Override
    public Map<String, String> k() {
        byte[] body = g();
        return body != null ? RequestGenerator.buildAuthHeaders(new String(body), settings.getAccessToken()) :
                RequestGenerator.buildAuthHeaders("", settings.getAccessToken());
    }
}
