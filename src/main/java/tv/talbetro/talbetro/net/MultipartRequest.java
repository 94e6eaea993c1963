package tv.talbetro.talbetro.net;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class MultipartRequest extends StringRequest {
    private Map<String, String> params;

    /**
     * The params map is kept by reference and read each time the body is built.
     */
    public MultipartRequest(int method, String url,
                            Map<String, String> params,
                            Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    /**
     * Builds one part, wrapped in the fixed "*****" boundary that getBodyContentType() also declares. The
     * Content-Length is value.length(), a count of chars, not bytes.
     */
    private String encodePart(String key, String value) {
        return "--*****\r\n"
                + "Content-Disposition: form-data; name=\"" + key + "\"\r\n"
                + "Content-Type: text/plain;charset=UTF-8\r\n"
                + "Content-Length: " + value.length() + "\r\n"
                + "\r\n"
                + value + "\r\n";

    }

    /**
     * Keys are written in the map's iteration order, and the closing boundary goes after all the
     * parts. An empty map gives just that closing line.
     */
    @Override
    public byte[] getBody() {
        Map<String, String> params = getParams();
        StringBuilder builder = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.get(key);
            builder.append(encodePart(key, value));
        }

        builder.append("--*****--\r\n");
        // Uses the platform default charset, not the UTF-8 stated in each part's header.
        return builder.toString().getBytes();
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * The boundary here must match the one written by encodePart and getBody().
     */
    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=*****";
    }

}
