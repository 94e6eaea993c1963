/*
 * Response listener for stream requests built in BasePlayerFragment. Each callback passes the
 * given VolleyError to the fragment's most recently enqueued request through deliverError,
 * ignoring episodeId.
 */
package tv.talbetro.talbetro.fragment;

import com.android.volley.VolleyError;

import tv.talbetro.talbetro.net.RequestHandler;

class StreamResponseListener implements RequestHandler.ResponseListener {

    final BasePlayerFragment owner;

    StreamResponseListener(BasePlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(long episodeId, VolleyError error) {
        owner.requestQueue.deliverError(error);
    }
}
