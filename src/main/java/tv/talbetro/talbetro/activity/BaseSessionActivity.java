package tv.talbetro.talbetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.net.RequestQueueHolder;
import tv.talbetro.talbetro.widget.LoadingDialog;

/**
 * Base for the app's screens: owns the tagged request queue, retry policy, connectivity watching,
 * the download progress dialog, the search view and handling of server error responses.
 */
public abstract class BaseSessionActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * The code replayed to onStateChanged when the network returns; receiverRegistered tracks
     * whether the connectivity receiver is registered right now.
     */
    int pendingMode;
    boolean receiverRegistered;

    private int requestCode;
    private boolean downloadUpdates;
    private boolean downloadReceiverRegistered;
    /**
     * True when onStop unregistered a running watch that the next onStart must register again.
     */
    private boolean watchStopped;
    private RequestQueueHolder serviceClient;

    /**
     * Holds the last request added; it is not a queue.
     */
    protected Request requestQueue;
    protected LocalBroadcastManager broadcastManager;
    protected SearchView searchView;
    public LoadingDialog loadingDialog;

    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver2(this);
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender must put the DownloadItem under "extraDownload".
            onDownloadUpdate((DownloadItem) intent.getParcelableExtra("extraDownload"));
        }
    };

    protected abstract void onDownloadUpdate(DownloadItem item);

    protected abstract void onStateChanged(int mode);

    protected abstract void onSessionValid(long requestCode);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Screens left on code 0 share one tag, so onStop of any of them cancels the others'
        // requests too.
        onCreateWithCodeAndFlag(savedInstanceState, 0, false);
    }

    protected void onCreateWithCode(Bundle savedInstanceState, int code) {
        onCreateWithCodeAndFlag(savedInstanceState, code, false);
    }

    /**
     * The code tags every request of this screen so onStop can cancel them; the flag shows the
     * download progress dialog and passes download updates to onDownloadUpdate.
     */
    protected void onCreateWithCodeAndFlag(Bundle savedInstanceState, int code, boolean downloadUpdates) {
        super.onCreate(savedInstanceState);
        this.requestCode = code;
        this.downloadUpdates = downloadUpdates;
        serviceClient = RequestQueueHolder.getInstance(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Requests added before the change keep the old tag, so onStop no longer cancels them.
     */
    protected void setRequestCode(int code) {
        this.requestCode = code;
    }

    private RetryPolicy createRetryPolicy() {
        // Up to three attempts. The backoff multiplier 1 doubles the timeout each retry: 30, 60
        // and 120 s, so a request may take about 210 s to fail.
        return new DefaultRetryPolicy(30000, 2, 1f);
    }

    /**
     * Every request gets this screen's code as its tag, and the last one added is kept in
     * requestQueue.
     */
    protected void addRequest(Request request) {
        // The tag must be set before adding, so cancelAll in onStop matches it. The int is boxed
        // and matched by equals.
        request.setTag(requestCode);
        // A fresh policy per request, since a policy counts the retries of one request.
        request.setRetryPolicy(createRetryPolicy());
        serviceClient.add(request);
        requestQueue = request;
    }

    /**
     * Calling again while already watching does nothing and keeps the first mode.
     */
    protected void startConnectivityWatch(int mode) {
        // While registered, a new mode is ignored.
        if (!receiverRegistered) {
            pendingMode = mode;
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        }
    }

    protected void stopConnectivityWatch() {
        // Cleared so an explicit stop is not undone by the next onStart. onStop sets it again
        // after this call.
        watchStopped = false;
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(connectivityReceiver);
        }
    }

    protected void setupToolbar(boolean showHomeAsUp) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The layout must contain R.id.toolbar, or getSupportActionBar returns null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /**
     * Inflates the menu and wires its search item to this screen's query callbacks.
     */
    protected boolean onCreateMenuWithSearch(int menuRes, Menu menu) {
        getMenuInflater().inflate(menuRes, menu);
        // The menu must hold R.id.app_bar_search with a SearchView action view, or this cast or
        // call fails.
        searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
        // Keeps the search field inline instead of a full-screen editor in landscape.
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as Back, not as parent navigation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A watch that onStop interrupted is registered again.
        if (watchStopped) {
            watchStopped = false;
            startConnectivityWatch(pendingMode);
        }
        if (downloadUpdates) {
            // A new dialog on each start. It is shown, and updates received, only when it reports
            // itself active.
            loadingDialog = new LoadingDialog(this);
            if (loadingDialog.isActive()) {
                loadingDialog.show();
                // Local broadcast, so only senders in this process using LocalBroadcastManager
                // reach it.
                broadcastManager.registerReceiver(downloadReceiver, new IntentFilter("tv.talbetro.talbetro.DownloadVideoServiceCallback"));
                downloadReceiverRegistered = true;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every request tagged with this screen's code so no response arrives after the
        // stop.
        serviceClient.cancelAll(requestCode);
        // Recorded before stopping, since stopConnectivityWatch clears watchStopped.
        boolean watching = receiverRegistered;
        stopConnectivityWatch();
        watchStopped = watching;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (downloadReceiverRegistered) {
            downloadReceiverRegistered = false;
            broadcastManager.unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Asks for a new access token, stores it and then calls onSessionValid with the code.
     */
    private void refreshSession(long code) {
        // The refresh request carries this screen's tag, so a stop before it returns cancels it
        // and onSessionValid never runs. The code is cast to int, so values outside the int range
        // change.
        SessionManager sessionManager = SessionManager.getInstance(this);
        addRequest(RequestGenerator.verifyLoginDevice(sessionManager.getDeviceId(this), sessionManager.getScreenType(),
                new RequestHandler.ErrorListener() {
                    @Override
                    public void onError(long code, String body) {
                        try {
                            // The first listener gets the body, reads response.token and stores
                            // it. The second gets only the VolleyError and does nothing, so a
                            // failed refresh neither repeats the step nor logs out.
                            SessionManager.getInstance(BaseSessionActivity.this).setAccessToken(
                                    new JSONObject(body).getJSONObject("response").getString("token"));
                            onSessionValid(code);
                        } catch (JSONException e) {
                            // a malformed response leaves the step undone
                        }
                    }
                }, new RequestHandler.ResponseListener() {
                    @Override
                    public void onResponse(long code, VolleyError error) {
                    }
                }, (int) code).getRequest());
    }

    /**
     * Returns true when the response is a known account error (state 0, state_app 55) that was
     * handled here; most messages force a logout, and "Token Expired" refreshes the token and
     * repeats the step for requestCode. Message text must match exactly.
     */
    protected boolean handleErrorResponse(JSONObject response, long requestCode) {
        // optInt gives 0 for a missing key, so a response without "state" still passes the first
        // test.
        if (response.optInt("state") == 0 && response.optInt("state_app") == 55) {
            // A missing message gives "", which matches nothing and returns false.
            String message = response.optString("message");
            int text;
            if (message.equals("Invalid Token")) {
                text = R.string.error_logged_out_from_server;
            } else if (message.equals("Subscription Expired")) {
                // renew_status 1 picks the plain expiry text; any other value picks the
                // evaluation-account text.
                text = response.optInt("renew_status") == 1 ? R.string.error_subscription_expired
                        : R.string.error_subscription_expired_evaluation_account;
            } else if (message.equals("Unpaid Account")) {
                text = R.string.error_unpaid_account;
            } else if (message.equals("Your Account Has Been Cancelled")) {
                text = R.string.error_account_cancelled;
            } else if (message.equals("Your Account Has Been Suspended")) {
                text = R.string.error_account_suspended;
            } else if (message.equals("Detail Pending")) {
                text = R.string.error_pending_details;
            } else if (message.equals("Your Account Has Been Deleted")) {
                text = R.string.error_account_deleted;
            } else if (message.equals("Token Expired")) {
                // Returns at once; onSessionValid runs later with the new token stored.
                refreshSession(requestCode);
                return true;
            } else {
                return false;
            }
            // forceLogout also finishes this activity, so nothing should use it after this call.
            SessionManager.getInstance(this).forceLogout(this, getString(text));
            return true;
        }
        return false;
    }
}
