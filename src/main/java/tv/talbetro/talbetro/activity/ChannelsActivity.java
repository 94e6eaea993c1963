/*
 * Fetches the channel list, groups channels by language category and hands both lists to a
 * ChannelsFragment shown in R.id.layoutContent. loadChannels sends the request when online;
 * otherwise it starts the base class's connectivity watch and shows a retry snackbar. Session
 * validation, state changes and the retry listener all call loadChannels again. The response body
 * arrives in onError, which parses it and pushes the lists to the fragment through
 * ChannelsFragment.notifyCallback, while transport failures arrive in onResponse. Both callbacks
 * dismiss and clear the shared progressDialog field, and loadChannels only creates a dialog when
 * that field is null.
 */
package tv.talbetro.talbetro.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.fragment.ChannelsFragment;
import tv.talbetro.talbetro.model.Channel;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;

public class ChannelsActivity extends BaseSessionActivity implements RequestHandler.ErrorListener,
        RequestHandler.ResponseListener {

    private ArrayList<Channel> channels;
    private ArrayList<String> categories;
    private Snackbar errorSnackbar;
    private ProgressDialog progressDialog;
    private Snackbar noInternetSnackbar;
    /**
     * Shared by the no-internet and error snackbars, so every retry goes through the same listener
     * and back into loadChannels.
     */
    private View.OnClickListener retryListener = new ChannelsRefreshListener(this);

    final void loadChannels() {
        if (NetworkUtils.isOnline(this)) {
            stopConnectivityWatch();
            addRequest(RequestGenerator.getChannelList(this, this, this, 0)
                    .getRequest());
            // The null check keeps a repeated load from stacking a second dialog over one still
            // open; the callbacks set the field back to null when they dismiss it.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
            }
        } else {
            // Offline, no request is sent; the connectivity watch started here is stopped again by
            // the next load that finds the device online.
            startConnectivityWatch(0);
            noInternetSnackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_channels),
                    R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, retryListener);
            noInternetSnackbar.show();
        }
    }

    private void setupContent() {
        loadChannels();
        // The fragment is created right after the request is queued, while both lists are still
        // unset; the parsed lists reach it later through ChannelsFragment.notifyCallback.
        showFragment(ChannelsFragment.newInstance(categories, channels));
    }

    //region Base class method overrides

    @Override
    protected void onSessionValid(long activeId) {
        loadChannels();
    }

    @Override
    protected void onStateChanged(int state) {
        // A stale no-internet snackbar is dismissed before reloading, since the new load either
        // sends the request or shows a fresh snackbar.
        if (noInternetSnackbar != null && noInternetSnackbar.isShown()) {
            noInternetSnackbar.dismiss();
        }
        loadChannels();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithCode(savedInstanceState, 3);
        setContentView(R.layout.activity_channels);
        setupContent();
    }

    @Override
    protected void onDownloadUpdate(DownloadItem downloadItem) {

    }

    //endregion

    //region Fragment management methods

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.layoutContent, fragment)
                .commit();
    }

    //endregion

    //region ErrorListener and ResponseListener methods

    @Override
    public void onError(long rid, String response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // New lists are built on every response, so a reload replaces the earlier channels instead
        // of adding to them.
        channels = new ArrayList<>();
        categories = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response);
            // The localized select_language prompt always sits at index 0, ahead of every real
            // category, even when the state is not 1.
            categories.add(getString(R.string.select_language));
            if (json.getInt("state") == 1) {
                JSONArray cats = json.getJSONObject("data").getJSONArray("cats");
                for (int i = 0; i < cats.length(); i++) {
                    JSONObject cat = cats.getJSONObject(i);
                    // Only the substring is removed, so "Sports Channels" becomes "Sports " with
                    // its trailing space kept.
                    String name = cat.getString("name").replace("Channels", "");
                    if (!categories.contains(name)) categories.add(name);
                    // This local array shadows the field, which is why the add below goes through
                    // this.channels.
                    JSONArray channels = cat.getJSONArray("channels");
                    for (int j = 0; j < channels.length(); j++) {
                        JSONObject channel = channels.getJSONObject(j);
                        // optInt yields 0 when "favorite" is missing, and the value is narrowed to
                        // a byte.
                        this.channels.add(new Channel(channel.getInt("cid"), channel.getString("name"), name,
                                channel.getString("country_name"), channel.getString("stb_image"),
                                (byte) channel.optInt("favorite")));
                    }
                }
                ChannelsFragment.notifyCallback(this, categories, channels);
            } else {
                // When handleErrorResponse reports true, the loading dialog is shown again;
                // otherwise the response is logged and an indefinite retry snackbar appears.
                if (handleErrorResponse(json, rid)) {
                    progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
                } else {
                    try {
                        AnalyticsEvents.logError(this, getLocalClassName(), "StatusNotTrue", response);
                    } catch (Exception ignored) {
                    }
                    errorSnackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_channels),
                            R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, retryListener);
                    errorSnackbar.show();
                }
            }
        } catch (JSONException e) {
            // A malformed body is only logged: the dialog is already gone and no snackbar or
            // fragment update follows.
            try {
                AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", response);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onResponse(long rid, VolleyError apiError) {
        try {
            // Transport failures are logged with the error's message and then leave only a retry
            // snackbar; the channel lists are not touched.
            AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", apiError.getMessage());
        } catch (Exception ignored) {
        }
        // The dialog may already have been dismissed by an earlier response.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        errorSnackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_channels),
                R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, retryListener);
        errorSnackbar.show();
    }

    //endregion

    //region Search query handling methods

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Submitting returns true, marking the query as handled with no further action, while text
     * changes return false and leave SearchView's default behaviour.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    //endregion
}
