/*
 * Runs its loop on the AsyncTask background thread, reading the three session values once at
 * construction and reusing them for every ping. Each ping is tagged 27 and queued; when the task
 * is cancelled, onCancelled drops any queued request with that tag. Both listener methods are
 * empty, so replies and failures are ignored.
 */
package tv.talbetro.talbetro.task;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.net.RequestQueueHolder;

/**
 * Sends a live ping request every five minutes until cancelled.
 */
public class PollingTask extends AsyncTask<Void, Void, Void>
        implements RequestHandler.ErrorListener, RequestHandler.ResponseListener {
    private final RequestQueueHolder queue;
    private final String endpoint, token, appVersion;

    public PollingTask(Context context) {
        // Keeps the application context, so the task holds no Activity.
        context = context.getApplicationContext();
        queue = RequestQueueHolder.getInstance(context);
        SessionManager session = SessionManager.getInstance(context);
        endpoint = session.getAccessToken();
        token = session.getDeviceId(context);
        appVersion = session.getScreenType();
    }

    @Override
    protected Void doInBackground(Void... params) {
        while (!isCancelled()) {
            Request request = RequestGenerator.pingLive(endpoint, token, appVersion, this, this, 0).getRequest();
            // tag used to cancel the pings
            request.setTag(27);
            queue.add(request);
            try {
                // cancel(true) interrupts this sleep and the loop then sees isCancelled(); with
                // cancel(false) the loop ends only after the sleep completes.
                Thread.sleep(300000L); // 5 minutes
            } catch (InterruptedException ignored) {}
        }
        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        queue.cancelAll(27);
    }

    @Override
    public void onError(long startTime, String errorMessage) {}

    @Override
    public void onResponse(long startTime, VolleyError errorMessage) {}
}
