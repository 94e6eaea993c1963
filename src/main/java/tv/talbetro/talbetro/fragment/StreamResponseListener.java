package tv.talbetro.talbetro.fragment;

import tv.talbetro.talbetro.net.RequestHandler;

/**
 * Passes a failed stream request's error on to the owner's current request.
 */
class StreamResponseListener implements RequestHandler.ResponseListener {

    final BasePlayerFragment owner;

    StreamResponseListener(BasePlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(long episodeId, c.a.a.y error) {
        owner.requestQueue.a(error);
    }
}
