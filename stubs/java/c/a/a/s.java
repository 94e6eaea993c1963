// Stands in for Volley's RequestQueue under its shrunk name, handing on to the real queue.
package c.a.a;

import com.android.volley.RequestQueue;

public class s {
    final RequestQueue queue;

    public s(RequestQueue queue) {
        this.queue = queue;
    }

    /** add. */
    public <T> q<T> a(q<T> request) {
        queue.add(request);
        return request;
    }

    /** cancelAll(tag). */
    public void a(Object tag) {
        queue.cancelAll(tag);
    }
}
