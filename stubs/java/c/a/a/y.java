// Stands in for Volley's VolleyError under its shrunk name; a real com.android.volley.VolleyError.
package c.a.a;

import com.android.volley.VolleyError;

public class y extends VolleyError {
    public y(String message, Throwable cause) {
        super(message, cause);
    }

    /** Returns the error as it is when it is already a y, else one with its message and it as cause. */
    static y of(VolleyError error) {
        return error instanceof y ? (y) error : new y(error.getMessage(), error);
    }
}
