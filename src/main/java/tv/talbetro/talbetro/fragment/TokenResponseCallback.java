package tv.talbetro.talbetro.fragment;

import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.net.RequestHandler;

/**
 * Takes the body of a token refresh: stores the new access token and retries the owner's request.
 * An account error in the body is handled by the owner instead.
 */
class TokenResponseCallback implements RequestHandler.ErrorListener {

    final BasePlayerFragment owner;

    TokenResponseCallback(BasePlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onError(long episodeId, String body) {
        try {
            JSONObject json = new JSONObject(body);
            // When the owner has no activity, the token is not stored and the request is not
            // retried.
            if (!owner.handleApiError(json, episodeId) && owner.getActivity() != null) {
                SessionManager.getInstance(owner.getActivity())
                        .setAccessToken(json.getJSONObject("response").getString("token"));
                owner.onRetry(episodeId);
            }
        } catch (JSONException ignore) {
            // a malformed body leaves the request unanswered
        }
    }
}
