package tv.talbetro.talbetro.net;

import c.a.a.a.o;
import c.a.a.t;

import java.util.Map;

/**
 * Request that sends the headers of its owning handler.
 */
class HeadersRequest extends o {
    /**
     * The handler owns this request. Its header map is read at each call, not copied.
     */
    final RequestHandler session;

    HeadersRequest(RequestHandler session, int method, String url,
            t.b_2<String> listener, t.a_2 errorListener) {
        super(method, url, listener, errorListener);
        this.session = session;
    }

    /**
     * Returns the handler's map as it is now, so a later setHeaders call is still seen.
     */
    @Override
    public Map<String, String> k() {
        return session.headers;
    }

}
