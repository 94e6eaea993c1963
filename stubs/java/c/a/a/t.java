// Stands in for Volley's Response listeners (Response.ErrorListener, Response.Listener) under shrunk names.
package c.a.a;

public class t {
    /** Response.ErrorListener: a(error) is onErrorResponse. */
    public interface a_2 {
        void a(y error);
    }

    /** Response.Listener: a(response) is onResponse. */
    public interface b_2<T> {
        void a(T response);
    }
}
