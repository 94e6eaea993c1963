package tv.talbetro.talbetro.net;

import c.a.a.a.o;
import c.a.a.t;

import java.util.HashMap;
import java.util.Map;

/**
 * Request that sends the headers of its owning handler, the given params and
 * a custom body content type.
 */
class BodyRequest extends o {
    /**
     * The owning handler, whose current header map is returned on each call.
     */
    final RequestHandler session;
    final HashMap params;
    /**
     * Returned as it is by h(), with no default; a null passed in stays null.
     */
    final String bodyType;

    BodyRequest(RequestHandler session, int method, String bodyType, String url, t.b_2<String> listener,
                        t.a_2 errorListener, HashMap params) {
        super(method, url, listener, errorListener);
        this.session = session;
        this.params = params;
        this.bodyType = bodyType;
    }

    /**
     * Returns the content type given to the constructor.
     */
    @Override
    public String h() {
        return bodyType;
    }

    @Override
    public Map<String, String> k() {
        return session.headers;
    }

    @Override
    protected Map<String, String> m() {
        return params;
    }
}
