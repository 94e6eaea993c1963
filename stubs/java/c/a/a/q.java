// Stands in for Volley's Request under its shrunk name; a real com.android.volley.Request whose shrunk members hand on.
package c.a.a;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.Map;

public abstract class q<T> extends Request<T> {
    public q(int method, String url, final t.a_2 errorListener) {
        super(method, url, errorListener == null ? null : new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.a(y.of(error));
            }
        });
    }

    /** setShouldCache. */
    public q<T> a(boolean shouldCache) {
        setShouldCache(shouldCache);
        return this;
    }

    /** setTag. */
    public q<T> b(Object tag) {
        setTag(tag);
        return this;
    }

    /** setRetryPolicy. */
    public q<T> a(v retryPolicy) {
        setRetryPolicy(retryPolicy);
        return this;
    }

    /** deliverError. */
    public void a(y error) {
        deliverError(error);
    }

    /** isCanceled. */
    public boolean y() {
        return isCanceled();
    }

    /** cancel. */
    public void f() {
        cancel();
    }

    /** getBodyContentType; Volley's form type unless overridden. */
    public String h() {
        return super.getBodyContentType();
    }

    /** getHeaders; none unless overridden. */
    public Map<String, String> k() {
        return java.util.Collections.emptyMap();
    }

    /** getParams; none unless overridden. */
    protected Map<String, String> m() {
        return null;
    }

    /** getBody; the form-encoded params unless overridden. */
    public byte[] g() {
        try {
            return super.getBody();
        } catch (AuthFailureError e) {
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return h();
    }

    @Override
    public Map<String, String> getHeaders() {
        return k();
    }

    @Override
    protected Map<String, String> getParams() {
        return m();
    }

    @Override
    public byte[] getBody() {
        return g();
    }
}
