// Stands in for Volley's RetryPolicy under its shrunk name.
package c.a.a;

public interface v extends com.android.volley.RetryPolicy {
}
