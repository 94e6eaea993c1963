/*
 * Keeps a single Volley queue for the process, created on the first getInstance call from the
 * application context; later calls ignore the context they pass. add and cancelAll pass straight
 * through to that queue.
 */
package tv.talbetro.talbetro.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

// singleton
public class RequestQueueHolder {

    private RequestQueue queue;

    private static RequestQueueHolder instance;

    private RequestQueueHolder(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    public static RequestQueueHolder getInstance(Context context){
        if (instance == null){
            instance = new RequestQueueHolder(context);
        }

        return instance;
    }

    public void add(Request request) {
        queue.add(request);
    }

    public void cancelAll(final int cancelCode) {
        queue.cancelAll(cancelCode);
    }

}
