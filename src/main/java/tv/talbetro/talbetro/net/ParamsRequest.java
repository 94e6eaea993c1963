/*
 * Volley reads getParams() when it builds the body, form-encoding the map for methods that send
 * one, and it reads getHeaders() at send time.
 */
package tv.talbetro.talbetro.net;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Request that sends the headers of its owning handler and the given params.
 */
class ParamsRequest extends StringRequest {
    final RequestHandler session;
    final HashMap params;

    ParamsRequest(RequestHandler session, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
                          HashMap params) {
        super(method, url, listener, errorListener);
        this.session = session;
        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() {
        // This is the handler's current map, not a copy, so headers replaced through setHeaders
        // before sending are the ones used.
        return session.headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
