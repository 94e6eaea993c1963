package tv.talbetro.talbetro.net;

import c.a.a.a.o;
import c.a.a.t;

import java.util.HashMap;
import java.util.Map;

/**
 * Request that sends the headers of its owning handler and the given params.
 */
class ParamsRequest extends o {
    /**
     * The owning handler, whose header map is read on each call.
     */
    final RequestHandler session;
    /**
     * Stored as given, not copied, so later changes by the caller show through.
     */
    final HashMap params;

    ParamsRequest(RequestHandler session, int method, String url, t.b_2<String> listener, t.a_2 errorListener,
                          HashMap params) {
        super(method, url, listener, errorListener);
        this.session = session;
        this.params = params;
    }

    @Override
    public Map<String, String> k() {
        return session.headers;
    }

    /**
     * Returns the stored map unchanged; a null map passed in is returned as null.
     */
    @Override
    protected Map<String, String> m() {
        return params;
    }
}
