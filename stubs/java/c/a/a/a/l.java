// Stands in for Volley's toolbox.JsonObjectRequest under its shrunk name: a real Request with a JSON body and reply.
package c.a.a.a;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

import c.a.a.q;
import c.a.a.t;

public class l extends q<JSONObject> {
    private final t.b_2<JSONObject> listener;
    private final String body;

    public l(int method, String url, JSONObject jsonRequest, t.b_2<JSONObject> listener, t.a_2 errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.body = jsonRequest == null ? null : jsonRequest.toString();
    }

    @Override
    public String h() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] g() {
        try {
            return body == null ? null : body.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.a(response);
        }
    }
}
