/*
 * Wraps one Volley StringRequest and acts as both its success and error listener, relaying each
 * outcome to app listeners along with the startTime given at construction. Each constructor picks
 * the request type: headers only, headers plus params, or headers, params and a body content type.
 * All three request types read this handler's headers field whenever Volley asks for headers, so
 * setHeaders must run before the request is sent to take effect.
 */
package tv.talbetro.talbetro.net;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class RequestHandler implements Response.Listener<String>, Response.ErrorListener {

    private StringRequest request;

    private final ErrorListener errorListener;

    private final ResponseListener responseListener;

    private final long startTime;

    /**
     * Starts empty in every constructor and is read on each getHeaders() call of the wrapped
     * request.
     */
    Map<String, String> headers;

    public RequestHandler(int method, String url,
                                  ErrorListener errorListener,
                                  ResponseListener responseListener,
                                  long startTime) {
        this.errorListener = errorListener;
        this.responseListener = responseListener;
        this.startTime = startTime;
        this.headers = new HashMap<String, String>();
        // HeadersRequest supplies no params, so a POST or PUT built here carries no form body.
        request = new HeadersRequest(this,
                method, url,
                this, this);
    }

    public RequestHandler(int method, String url,
                                  HashMap<String, String> params,
                                  ErrorListener errorListener,
                                  ResponseListener responseListener,
                              long startTime) {
        this.errorListener = errorListener;
        this.responseListener = responseListener;
        this.startTime = startTime;
        this.headers = new HashMap<String, String>();
        request = new ParamsRequest(this,
                method, url,
                this, this,
                params);
    }

    /**
     * startTime is an int here and widens to long when stored.
     */
    public RequestHandler(int method, String bodyType, String url,
                                  HashMap<String, String> params,
                                  ErrorListener errorListener,
                                  ResponseListener responseListener,
                                  int startTime) {
        this.errorListener = errorListener;
        this.responseListener = responseListener;
        this.startTime = startTime;
        this.headers = new HashMap<String, String>();
        request = new BodyRequest(this,
                method, bodyType, url,
                this, this,
                params);
    }

    @Override
    public void onResponse(String response) {
        errorListener.onError(startTime, response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        responseListener.onResponse(startTime, error);
    }

    public Request getRequest() {
        return request;
    }

    /**
     * The same request as getRequest().
     */
    public Request build() {
        return request;
    }

    /**
     * Replaces the map rather than copying it, so later edits to the passed map also reach the
     * sent headers.
     */
    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Applies to the wrapped request; set it before the request is queued.
     */
    public void setShouldCache(boolean shouldCache) {
        request.setShouldCache(shouldCache);
    }

    public interface ErrorListener {
        public void onError(long startTime, String errorMessage);
    }

    public interface ResponseListener {
        public void onResponse(long startTime, VolleyError errorMessage);
    }
}
