/*
 * Base for player fragments that ties network requests, connectivity watching, cast session
 * tracking and a download-progress dialog to the fragment lifecycle. onAttach gets the shared
 * request queue, and onCreate builds the cast tracker and local broadcast manager. onStart and
 * onStop start and stop cast tracking, re-register or drop the connectivity and download
 * receivers, and onStop also cancels every request carrying this fragment's tag. Subclasses send
 * requests through enqueueRequest, which tags them and applies the retry policy, and pass server
 * JSON replies to handleApiError. For the listed account errors handleApiError forces a logout,
 * and for an expired token it fetches the stream URL again.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;

import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestQueueHolder;
import tv.talbetro.talbetro.util.CastManager;
import tv.talbetro.talbetro.widget.LoadingDialog;

public abstract class BasePlayerFragment extends Fragment {

    /**
     * Set only by a startConnectivityWatch call made while watching is off.
     */
    int pageType;

    /**
     * connectivityWatching records that a subclass asked for connectivity updates.
     * connectivityRegistered records whether the receiver is registered right now, because onStop
     * drops the registration while the watch request stays and onStart restores it.
     */
    boolean connectivityWatching;
    boolean connectivityRegistered;

    protected CastManager sessionTracker;

    /**
     * Stamped on every request sent through enqueueRequest, so that cancelPendingRequest can
     * cancel them all as a group.
     */
    private int requestTag;
    private RequestQueueHolder serviceClient;

    /**
     * Holds the request most recently passed to enqueueRequest; StreamResponseListener delivers
     * errors through it.
     */
    protected Request requestQueue;

    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    private BroadcastReceiver downloadReceiver = new DownloadReceiver(this);

    /**
     * Rebuilt on every onStart; its isActive result decides whether the download receiver is
     * registered.
     */
    LoadingDialog networkHelper;
    private LocalBroadcastManager broadcastManager;

    long pendingRequestId = -1;

    public BasePlayerFragment(int requestTag) {
        this.requestTag = requestTag;
    }

    /**
     * True while a cast session is connected, so the user is asked whether to cast an item.
     */
    protected boolean isCasting() {
        return sessionTracker.isConnected();
    }

    /**
     * Records that the user chose to play the next item on this device.
     */
    public static void setPlayLocally(boolean playLocally) {
        CastManager.setPlayLocally(playLocally);
    }

    protected abstract void onStreamResolved(DownloadItem item);

    protected abstract void onStatusChanged(int status);

    protected abstract void onRetry(long pendingRequestId);

    /**
     * Volley's DefaultRetryPolicy starts at a 30000 ms timeout and allows 2 retries. After each
     * failure it adds timeout times multiplier to the timeout, so with 1f the attempts wait 30 s,
     * then 60 s, then 120 s.
     */
    private RetryPolicy createRetryPolicy() {
        return new DefaultRetryPolicy(30000, 2, 1f);
    }

    /**
     * Only the first call made while not watching has any effect; a later pageType is ignored
     * until stopConnectivityWatch. The fragment must be attached, because the receiver is
     * registered on getActivity().
     */
    protected void startConnectivityWatch(int pageType) {
        if (!connectivityWatching) {
            this.pageType = pageType;
            getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            connectivityWatching = true;
            connectivityRegistered = true;
        }
    }

    /**
     * Cancels every queued request that has this fragment's tag; nothing happens before onAttach
     * has set serviceClient.
     */
    protected void cancelPendingRequest() {
        if (serviceClient != null) {
            serviceClient.cancelAll(requestTag);
        }
    }

    /**
     * Unregisters only when the receiver is still registered, because onStop may already have
     * removed it, and unregistering a receiver twice throws IllegalArgumentException.
     */
    protected void stopConnectivityWatch() {
        if (connectivityWatching) {
            connectivityWatching = false;
            if (connectivityRegistered) {
                connectivityRegistered = false;
                getActivity().unregisterReceiver(connectivityReceiver);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.serviceClient = RequestQueueHolder.getInstance(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast tracker and broadcast manager are created here, so onStart and onStop depend on
        // onCreate having run.
        this.sessionTracker = new CastManager(getActivity());
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        sessionTracker.startTracking(getActivity());
        // The receiver is re-registered only if a subclass asked for watching; setting
        // connectivityRegistered lets stopConnectivityWatch know that it must unregister.
        if (connectivityWatching) {
            connectivityRegistered = true;
            getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // A new dialog is built on each start. When it reports active, it is shown and the
        // fragment listens for download service callbacks on the local broadcast bus.
        networkHelper = new LoadingDialog(getActivity());
        if (networkHelper.isActive()) {
            networkHelper.show();
            broadcastManager.registerReceiver(downloadReceiver, new IntentFilter("tv.talbetro.talbetro.DownloadVideoServiceCallback"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        sessionTracker.stopTracking();
        // Outstanding tagged requests are cancelled so that their responses are not handled while
        // the fragment is stopped.
        cancelPendingRequest();
        if (connectivityWatching) {
            // connectivityWatching is left set, so the next onStart registers the receiver again.
            connectivityRegistered = false;
            getActivity().unregisterReceiver(connectivityReceiver);
        }
        // The dialog is dismissed first; isActive is then checked again to decide whether to
        // unregister the download receiver.
        networkHelper.dismiss();
        if (networkHelper.isActive()) {
            broadcastManager.unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Builds the stream request for episodeId with the token callback and StreamResponseListener,
     * then sends it through enqueueRequest so it is tagged and retried like any other request.
     */
    private void fetchStreamUrl(final long episodeId) {
        Request request = RequestGenerator.create(getActivity(),
                new TokenResponseCallback(this),
                new StreamResponseListener(this),
                episodeId).getRequest();

        enqueueRequest(request);
    }

    /**
     * The tag and retry policy are set before add, so the queue can cancel and retry this request;
     * the request is then remembered for error delivery.
     */
    protected void enqueueRequest(Request request) {
        request.setTag(requestTag);
        request.setRetryPolicy(createRetryPolicy());

        serviceClient.add(request);
        requestQueue = request;
    }

    /**
     * Returns true when it handled the reply and false when the caller must handle it. Only a
     * reply with state 0 and state_app 55 is examined; optInt gives 0 for a missing key, so a
     * missing state also counts as 0. The message is compared exactly, including case. Example:
     * {"state":0,"state_app":55,"message":"Token Expired"} calls fetchStreamUrl(pendingRequestId)
     * and returns true, while a reply with state 1 returns false.
     */
    protected boolean handleApiError(JSONObject response, long pendingRequestId) {
        FragmentActivity activity;
        if (response.optInt("state") == 0
                && response.optInt("state_app") == 55) {
            if (response.optString("message").equals("Invalid Token")) {
                activity = getActivity();
                SessionManager.getInstance(activity)
                        .forceLogout(activity, getString(R.string.error_logged_out_from_server));
                return true;
            } else if (response.optString("message").equals("Subscription Expired")) {
                // A renew_status of 1 gives the subscription-expired message; any other value,
                // including a missing key, gives the evaluation-account message.
                if (response.optInt("renew_status") == 1) {
                    activity = getActivity();
                    SessionManager.getInstance(activity)
                            .forceLogout(activity, getString(R.string.error_subscription_expired));
                } else {
                    activity = getActivity();
                    SessionManager.getInstance(activity)
                            .forceLogout(activity, getString(R.string.error_subscription_expired_evaluation_account));
                }
                return true;
            } else if (response.optString("message").equals("Unpaid Account")) {
                activity = getActivity();
                SessionManager.getInstance(activity)
                        .forceLogout(activity, getString(R.string.error_unpaid_account));
                return true;
            } else if (response.optString("message").equals("Your Account Has Been Cancelled")) {
                activity = getActivity();
                SessionManager.getInstance(activity)
                        .forceLogout(activity, getString(R.string.error_account_cancelled));
                return true;
            } else if (response.optString("message").equals("Your Account Has Been Suspended")) {
                activity = getActivity();
                SessionManager.getInstance(activity)
                        .forceLogout(activity, getString(R.string.error_account_suspended));
                return true;
            } else if (response.optString("message").equals("Detail Pending")) {
                activity = getActivity();
                SessionManager.getInstance(activity)
                        .forceLogout(activity, getString(R.string.error_pending_details));
                return true;
            } else if (response.optString("message").equals("Your Account Has Been Deleted")) {
                activity = getActivity();
                SessionManager.getInstance(activity)
                        .forceLogout(activity, getString(R.string.error_account_deleted));
                return true;
            } else if (response.optString("message").equals("Token Expired")) {
                fetchStreamUrl(pendingRequestId);
                return true;
            }
        }
        return false;
    }
}
