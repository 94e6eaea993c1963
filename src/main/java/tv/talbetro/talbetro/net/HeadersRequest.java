/*
 * A StringRequest with no params whose headers come from the owning RequestHandler.
 */
package tv.talbetro.talbetro.net;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Request that sends the headers of its owning handler.
 */
class HeadersRequest extends StringRequest {
    final RequestHandler session;

    HeadersRequest(RequestHandler session, int method, String url,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.session = session;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the handler's live map, so a setHeaders call on the handler before sending
        // changes what goes out.
        return session.headers;
    }

}
