// Stands in for Volley's DefaultRetryPolicy under its shrunk name; the real policy.
package c.a.a;

import com.android.volley.DefaultRetryPolicy;

public class f extends DefaultRetryPolicy implements v {
    public f() {
    }

    public f(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
