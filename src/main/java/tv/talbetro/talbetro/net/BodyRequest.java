package tv.talbetro.talbetro.net;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Request that sends the headers of its owning handler, the given params and
 * a custom body content type.
 */
class BodyRequest extends StringRequest {
    /**
     * The owning handler, whose current header map is returned on each call.
     */
    final RequestHandler session;
    final HashMap params;
    /**
     * Returned as it is by getBodyContentType(), with no default; a null passed in stays null.
     */
    final String bodyType;

    BodyRequest(RequestHandler session, int method, String bodyType, String url, Response.Listener<String> listener,
                        Response.ErrorListener errorListener, HashMap params) {
        super(method, url, listener, errorListener);
        this.session = session;
        this.params = params;
        this.bodyType = bodyType;
    }

    /**
     * Returns the content type given to the constructor.
     */
    @Override
    public String getBodyContentType() {
        return bodyType;
    }

    @Override
    public Map<String, String> getHeaders() {
        return session.headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
