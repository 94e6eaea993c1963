/*
 * Runs the channel detail screen: it loads the channel's live and recorded streams from the
 * server, passes them to the player fragment, and handles favourite changes and recording
 * downloads. On first start a live ping leads, through at most one session refresh and an
 * IP-address check, to the VOD list request for the selected date. The parsed live URL and items
 * reach the fragment by broadcast, and the fragment calls back through the host interface to pick
 * a date, fetch a license token, start a download or change the favourite. Every request carries a
 * request code: onError parses each answer's body by that code, and onResponse handles Volley
 * failures with snackbars. A download first requests a login token, then a download URL whose
 * negative code points to the item's slot in downloadQueue.
 */
package tv.talbetro.talbetro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.cytavex.hss.HSSAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadServerSyncDao;
import tv.talbetro.talbetro.database.RecentlyWatchedDao;
import tv.talbetro.talbetro.model.Channel;
import tv.talbetro.talbetro.model.ChannelItem;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.VodItem;
import tv.talbetro.talbetro.fragment.ChannelDetailsFragment2;
import tv.talbetro.talbetro.fragment.OverlayFragment;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.player.Player;
import tv.talbetro.talbetro.service.DownloadSyncService;
import tv.talbetro.talbetro.service.DownloadVideoService;
import tv.talbetro.talbetro.task.PollingTask;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.util.StorageUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;

/**
 * Hosts ChannelDetailsFragment2 and answers its callbacks; it is also the listener for every
 * request it sends, so both answer paths arrive here keyed by request code.
 */
public class ChannelDetailsActivity extends BaseSessionActivity implements ChannelDetailsFragment2.ChannelDetailsHost, RequestHandler.ErrorListener, RequestHandler.ResponseListener, OverlayFragment.Callback {

    private static final String TAG = ChannelDetailsActivity.class.getSimpleName();

    /**
     * Request codes for the server calls; the loaders pass their code to addRequest and to
     * startConnectivityWatch, and the switches below route by it. startDownload builds negative
     * codes instead, so they cannot match these.
     */
    private static final int REQUEST_GET_FULL_URL = 1;
    private static final int REQUEST_GET_RECORDINGS = 3;
    private static final int REQUEST_GET_DOWNLOAD_TOKEN = 4;
    private static final int REQUEST_VALIDATE_IP_ADDRESS = 5;
    private static final int REQUEST_CHECK_LIVE_STREAM = 6;
    private static final int REQUEST_REFRESH_TOKEN = 7;
    private static final int REQUEST_SET_FAVORITE = 8;

    /**
     * Headroom added to the server-reported file size before comparing it with free space: 20 ×
     * 1024 × 1024 = 20,971,520 bytes, so a 100 MB file (104,857,600 bytes) needs more than
     * 125,829,120 bytes free.
     */
    static final long DOWNLOAD_SPACE_MARGIN_BYTES = 20L * 1024 * 1024; // 20 MB

    /**
     * Token handed in by playStream and sent by loadRecordings when it fetches the license token.
     */
    private String authToken;
    /**
     * Set from the first LIVE item of a VOD list answer and then kept, so later date changes reuse
     * the same live URL; it is still null when initView builds the fragment.
     */
    private String liveUrl;
    /**
     * Favourite status saved when a change is sent; it chooses the request's flag and is restored
     * when the answer fails.
     */
    private byte favoriteStatusBeforeRequest;
    /**
     * Non-live items of the last VOD list answer; cleared when a new date is picked and rebuilt on
     * each answer.
     */
    private ArrayList<VodItem> vodList;
    private SimpleDateFormat dateFormat;
    /**
     * Date sent with the VOD list request, formatted as yyyy-MM-dd; it starts as today and changes
     * through setSelectedDate.
     */
    private String selectedDate;
    /**
     * True from initView on; setCasting overwrites it and isPlaying reports it.
     */
    private boolean playing;
    private OverlayFragment overlayFragment;
    private Snackbar retrySnackbar;
    /**
     * Receives the back presses, and in the answer handlers it is given the item id when a
     * download attempt fails.
     */
    ChannelDetailsFragment2 playerFragment;
    private Channel channel;
    private ProgressDialog loadingDialog2;
    private Player player;
    /**
     * Live items of the last VOD list answer, broadcast to the fragment together with vodList.
     */
    private ArrayList<ChannelItem> vodItems;
    /**
     * Downloads handed to DownloadVideoService by this activity, in the order they were started.
     */
    public ArrayList<DownloadItem> queuedDownloads = new ArrayList<>();
    /**
     * Item waiting for the login token requested by requestDownload; the token answer passes it to
     * startDownload and clears it.
     */
    private VodItem pendingDownload;
    private Snackbar snackbar;
    /**
     * Items whose download URL request is in flight. A request's code is the negative of the list
     * size after its add, so the item at index i uses code -(i + 1). Answers null the slot instead
     * of removing it, so the list only grows and codes stay unique for this activity instance.
     */
    private ArrayList<VodItem> downloadQueue = new ArrayList<>();
    /**
     * Stays null until the first successful live ping starts polling; onStop cancels the task but
     * keeps the reference, so later onStart calls start a new PollingTask instead of pinging
     * again.
     */
    private PollingTask channelLoadTask;
    /**
     * Allows one session refresh after a live ping that is neither success nor online; cleared
     * once that refresh is sent.
     */
    private boolean retryAllowed = true;

    /**
     * Retry actions for the snackbars; each re-runs one loader, and retryNetworkListener also
     * serves the license-token failures, so those retries reload the VOD list.
     */
    private View.OnClickListener retryNetworkListener = v -> loadStreamUrl();
    private View.OnClickListener retryMetadataListener = v -> loadRecordings();
    private View.OnClickListener retryLoginListener = v -> verifyIpAddress();
    private View.OnClickListener retryPlaylistListener = v -> loadChannelDetails();


    /**
     * Search text is not acted on here; both query callbacks return false.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Asks the server to verify this device's login again; the answer arrives in onError under
     * REQUEST_REFRESH_TOKEN, which stores the new access token and repeats the live ping.
     */
    private void refreshSession() {
        SessionManager sessionManager = SessionManager.getInstance(this);
        addRequest(RequestGenerator.verifyLoginDevice(
                sessionManager.getDeviceId(this),
                sessionManager.getScreenType(),
                this, this, REQUEST_REFRESH_TOKEN).build());
    }

    /**
     * Re-runs the loader that matches the given request code, and resends the favourite change for
     * its code; any other code does nothing.
     */
    @Override
    protected void onSessionValid(long requestCode) {
        switch ((int) requestCode) {
            case REQUEST_GET_FULL_URL:
                loadStreamUrl();
                break;
            case REQUEST_GET_RECORDINGS:
                loadRecordings();
                break;
            case REQUEST_CHECK_LIVE_STREAM:
                loadChannelDetails();
                break;
            case REQUEST_VALIDATE_IP_ADDRESS:
                verifyIpAddress();
                break;
            case REQUEST_SET_FAVORITE:
                addToFavorites();
                break;
        }
    }

    /**
     * Same routing as onSessionValid without the favourite request; the cases are the codes the
     * four loaders hand to startConnectivityWatch.
     */
    @Override
    protected void onStateChanged(int state) {
        // Hides a pending no-internet snackbar first so the reload does not leave a stale retry
        // button on screen.
        if (retrySnackbar != null && retrySnackbar.isShown()) {
            retrySnackbar.dismiss();
        }
        switch (state) {
            case REQUEST_GET_FULL_URL:
                loadStreamUrl();
                break;
            case REQUEST_GET_RECORDINGS:
                loadRecordings();
                break;
            case REQUEST_VALIDATE_IP_ADDRESS:
                verifyIpAddress();
                break;
            case REQUEST_CHECK_LIVE_STREAM:
                loadChannelDetails();
                break;
        }
    }

    /**
     * Requests the channel's VOD/DRM list for selectedDate. Offline, it registers
     * REQUEST_GET_FULL_URL with the connectivity watch and shows an indefinite snackbar whose
     * retry calls this method again.
     */
    final void loadStreamUrl() {
        if (NetworkUtils.isConnected(this)) {
            stopConnectivityWatch();
            addRequest(
                    RequestGenerator.getVodDrmList(this, channel.id, selectedDate, this, this, REQUEST_GET_FULL_URL).build());
        } else {
            startConnectivityWatch(REQUEST_GET_FULL_URL);
            retrySnackbar = SnackbarHelper
                    .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, retryNetworkListener);
            retrySnackbar.show();
        }
    }

    /**
     * Requests the license token with the authToken given to playStream; the answer is broadcast
     * to the fragment. Offline handling mirrors loadStreamUrl with its own code and retry.
     */
    final void loadRecordings() {
        if (NetworkUtils.isConnected(this)) {
            stopConnectivityWatch();
            addRequest(
                    RequestGenerator.fetchUrl(this, authToken, this, this, REQUEST_GET_RECORDINGS).build());
        } else {
            startConnectivityWatch(REQUEST_GET_RECORDINGS);
            retrySnackbar = SnackbarHelper
                    .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, retryMetadataListener);
            retrySnackbar.show();
        }
    }

    /**
     * Pings the live service with the session's access token, device id and screen type. This is
     * the first request on the screen, and its answer decides between a session refresh and the IP
     * check.
     */
    final void loadChannelDetails() {
        if (NetworkUtils.isConnected(this)) {
            SessionManager sessionManager = SessionManager.getInstance(this);
            stopConnectivityWatch();
            addRequest(
                    RequestGenerator.pingLive(
                            sessionManager.getAccessToken(),
                            sessionManager.getDeviceId(this),
                            sessionManager.getScreenType(),
                            this, this, REQUEST_CHECK_LIVE_STREAM).build());
        } else {
            startConnectivityWatch(REQUEST_CHECK_LIVE_STREAM);
            retrySnackbar = SnackbarHelper
                    .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_no_internet,
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, retryPlaylistListener);
            retrySnackbar.show();
        }
    }

    /**
     * Skips the login-log update when the device's current IP matches the one saved after the last
     * update, and goes straight to the VOD list. Otherwise the update is sent, and its answer
     * saves the new IP and then loads the list.
     */
    final void verifyIpAddress() {
        SharedPreferences ipPreferences = getSharedPreferences("tv.talbetro.talbetro.IPPreferences",
                Context.MODE_PRIVATE);
        if (NetworkUtils.getIpAddress().equalsIgnoreCase(ipPreferences.getString("ipAddress", ""))) {
            loadStreamUrl();
        } else if (NetworkUtils.isConnected(this)) {
            stopConnectivityWatch();
            addRequest(
                    RequestGenerator.updateLoginLog(this, ipPreferences.getString("loginLogID", ""), this, this, REQUEST_VALIDATE_IP_ADDRESS)
                            .build());
        } else {
            startConnectivityWatch(REQUEST_VALIDATE_IP_ADDRESS);
            retrySnackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent), R.string.error_no_internet,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, retryLoginListener);
            retrySnackbar.show();
        }
    }

    /**
     * Reads the channel from the launching intent and builds the player fragment before any
     * network data exists; liveUrl and vodList are still null here and reach the fragment later by
     * broadcast.
     */
    private void initView() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        channel = getIntent().getParcelableExtra("extraChannel");
        playing = true;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        selectedDate = dateFormat.format(new Date(System.currentTimeMillis()));
        // nextInt(500) gives 0–499, so the code is 5 plus a multiple of 200, from 5 to 99,805; for
        // example, 3 gives 605.
        setRequestCode(new Random().nextInt(500) * 200 + 5);
        playerFragment = ChannelDetailsFragment2.newInstance(
                liveUrl,
                1920,
                1080,
                channel,
                vodList,
                getIntent().getBooleanExtra("extraCastToDevice", false));
        replaceFragment(playerFragment, R.id.layoutContent);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Removes the overlay fragment if one is shown and clears the reference, which onBackPressed
     * uses to tell whether an overlay is up.
     */
    public void hideOverlay() {
        if (overlayFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(overlayFragment).commit();
            overlayFragment = null;
        }
    }

    /**
     * Back first closes an overlay, then lets the fragment consume it; the activity closes only
     * when the fragment returns false.
     */
    @Override
    public void onBackPressed() {
        if (overlayFragment != null) {
            hideOverlay();
        } else if (!playerFragment.handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithCodeAndFlag(savedInstanceState, 4, true);
        setContentView(R.layout.activity_channel_details);
        initView();
    }

    /**
     * The first start pings the live service; once polling has begun, a restart after onStop
     * resumes polling without repeating the ping chain.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (channelLoadTask != null) {
            channelLoadTask = new PollingTask(this);
            channelLoadTask.execute();
        } else {
            loadChannelDetails();
        }
    }

    /**
     * Cancels pending requests, releases the player and cancels polling. The player is nulled, so
     * getPlayer returns null until setPlayer is called again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (requestQueue != null) {
            requestQueue.cancel();
        }
        if (player != null) {
            player.release();
        }
        player = null;
        if (channelLoadTask != null) {
            channelLoadTask.cancel(true);
        }
    }

    private void replaceFragment(Fragment fragment, int id) {
        getSupportFragmentManager().beginTransaction().replace(id, fragment).commit();
    }

    @Override
    protected void onDownloadUpdate(DownloadItem item) {
    }

    /**
     * Switching the day drops the old non-live list and reloads it for the new date, using the
     * same yyyy-MM-dd formatter as initView.
     */
    @Override
    public void setSelectedDate(long millis) {
        vodList = null;
        selectedDate = dateFormat.format(new Date(millis));
        loadStreamUrl();
    }

    /**
     * Records the item in queuedDownloads and starts the download service with it.
     */
    private void queueDownload(DownloadItem downloadItem) {
        queuedDownloads.add(downloadItem);
        DownloadVideoService.startDownload(this, downloadItem);
    }

    /**
     * Keeps the token from the fragment and fetches the license token with it.
     */
    @Override
    public void playStream(String accessToken) {
        authToken = accessToken;
        loadRecordings();
    }

    /**
     * Adds the item to downloadQueue and requests its download URL, through one call when hasDrm
     * is true and another when it is false; the answer is matched back by the negative code.
     * Offline, it only shows a short snackbar and queues nothing.
     */
    void startDownload(VodItem vodItem, boolean hasDrm) {
        if (NetworkUtils.isConnected(this)) {
            downloadQueue.add(vodItem);
            if (hasDrm) {
                // -1 - size + 1 equals -size: with two items already queued, the third gets -3,
                // and its answer reads index 2.
                addRequest(
                        RequestGenerator.getDownloadUrl(this, vodItem.id, 1, this, this,
                                -1 - downloadQueue.size() + 1).build());

            } else {
                addRequest(RequestGenerator.getDownloadUrlById(this, vodItem.id, 1, this, this,
                        -1 - downloadQueue.size() + 1).build());
            }
        } else {
            SnackbarHelper
                    .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_no_internet, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Starts a download only when the download folder exists, the device is online and the
     * Wi-Fi-only setting allows the current network; each blocked case shows a dialog or snackbar
     * and returns false. When all checks pass, it keeps the item, shows a progress dialog, asks
     * for a login token and returns true.
     */
    public boolean requestDownload(VodItem item) {
        File location = new File(HSSAgent.getDownloadManager().getCurrentDownloadFolder());
        if(location.exists()) {
            if (NetworkUtils.isConnected(this)) {
                SharedPreferences preferences = getSharedPreferences("tv.talbetro.talbetro.DownloadPreferences",
                        MODE_PRIVATE);
                // The Wi-Fi-only setting defaults to true, so with no saved choice a mobile-data
                // connection leads to the settings prompt.
                if (preferences.getBoolean("downloadWifiOnly", true) && !NetworkUtils.isWifi(this)) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.confirmation_download_with_mobile_data)
                            .setPositiveButton(R.string.go_to_settings, new SettingsOpenListener(this))
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    // The progress dialog stays up through the token answer and is dismissed by
                    // the download URL answer or by a failure in the answer handlers.
                    pendingDownload = item;
                    loadingDialog2 = ProgressDialog.show(this, getString(R.string.loading),
                            getString(R.string.please_wait));
                    addRequest(RequestGenerator.verifyLogin(this, this, this, REQUEST_GET_DOWNLOAD_TOKEN).build());
                    return true;
                }
            } else {
                SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent), R.string.error_no_internet,
                        Snackbar.LENGTH_LONG).show();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_download_location_not_available)
                    .setPositiveButton(R.string.go_to_settings, new SettingsOpenListener(this))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
        return false;
    }

    /**
     * Stores the casting flag in playing, which isPlaying returns.
     */
    @Override
    public void setCasting(boolean isCasting) {
        playing = isCasting;
    }

    /**
     * Stores the player that onStop releases and getPlayer returns.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    /**
     * Sends the channel's favourite change; the fragment shows status 2 until the answer gives
     * the new status. A failed answer restores the status the change was asked from, which a
     * retry keeps.
     */
    @Override
    public void addToFavorites() {
        if (channel.favoriteStatus != 2) {
            favoriteStatusBeforeRequest = channel.favoriteStatus;
        }
        ChannelDetailsFragment2.broadcastFavoriteStatus(this, (byte) 2);
        // The boolean is true unless the saved status is 1: a saved 0 sends true, a saved 1 sends
        // false.
        addRequest(RequestGenerator.setChannelFavorite(this, channel.id, favoriteStatusBeforeRequest != 1, this, this,
                REQUEST_SET_FAVORITE).build());
    }

    /**
     * Receives the body of each answer as text and handles it by request code. Most cases parse it
     * as JSON; the IP update answer is used without reading it.
     */
    @Override
    public void onError(long requestCode, String errorResponse) {
        switch ((int) requestCode) {
            // A success status or an online state moves on to the IP check and starts polling.
            // Otherwise the first such answer refreshes the session, and the repeated ping then
            // proceeds whatever it says, because retryAllowed is false by then. A missing status,
            // or a missing state when status is not success, throws and the answer is dropped.
            case REQUEST_CHECK_LIVE_STREAM:
                requestQueue = null;

                try {
                    JSONObject jsonObject = new JSONObject(errorResponse);
                    if (jsonObject.getString("status").equalsIgnoreCase("success") || jsonObject.getString("state").equalsIgnoreCase("online") || !retryAllowed) {
                        verifyIpAddress();
                        channelLoadTask = new PollingTask(this);
                        channelLoadTask.execute();
                    } else {
                        refreshSession();
                        retryAllowed = false;
                    }

                } catch (JSONException e) {
                    // malformed response is ignored
                }

                break;
            // Any answer counts as a completed login-log update: the current IP is saved so
            // verifyIpAddress can skip the call next time, and the VOD list is loaded.
            case REQUEST_VALIDATE_IP_ADDRESS:
                requestQueue = null;
                SharedPreferences.Editor editor = getSharedPreferences("tv.talbetro.talbetro.IPPreferences", MODE_PRIVATE)
                        .edit();
                editor.putString("ipAddress", NetworkUtils.getIpAddress());
                editor.apply();
                loadStreamUrl();
                break;
            // Stores the refreshed token from response.token and repeats the live ping, which now
            // bypasses the refresh branch.
            case REQUEST_REFRESH_TOKEN:
                requestQueue = null;
                try {
                    JSONObject response = new JSONObject(errorResponse);
                    SessionManager.getInstance(ChannelDetailsActivity.this).setAccessToken(
                            response.getJSONObject("response").getString("token"));
                    loadChannelDetails();
                } catch (JSONException ex) {
                    // malformed response is ignored
                }
                break;

            // Rebuilds both lists from data.vod: LIVE items go to vodItems and all others to
            // vodList. The first LIVE item also fixes liveUrl, using dash_url for DASH streams and
            // url otherwise, and records the channel as recently watched.
            case REQUEST_GET_FULL_URL:
                requestQueue = null;
                vodList = new ArrayList<>();
                vodItems = new ArrayList<>();

                try {
                    JSONObject jsonObject = new JSONObject(errorResponse);
                    if (jsonObject.getInt("state") == 1) {
                        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("vod");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject channelItem = jsonArray.getJSONObject(i);
                            if (channelItem.getString("type").equalsIgnoreCase("LIVE")) {
                                // liveUrl is set at most once per activity, so the recently
                                // watched entry is added or touched only on the first answer that
                                // carries a LIVE item.
                                if (liveUrl == null) {
                                    if (channelItem.getString("stream_type").equals("DASH")) {
                                        liveUrl = channelItem.getString("dash_url");
                                    } else {
                                        liveUrl = channelItem.getString("url");
                                    }

                                    SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
                                    RecentlyWatchedDao recentlyWatchedDao = new RecentlyWatchedDao(db);
                                    // When findItemId returns -1 the channel has no row yet, so a
                                    // row with the live URL is added; otherwise only its watch
                                    // time is updated.
                                    if (recentlyWatchedDao.findItemId(channel.id, 0) == -1L) {
                                        recentlyWatchedDao.addChannel(channel, liveUrl);
                                    } else {
                                        recentlyWatchedDao.updateWatchTime(channel.id, 0);
                                    }
                                    db.close();
                                }
                                // Every LIVE item, including the first, is kept with its plain url
                                // plus a DASH flag and the license and token URLs, which are empty
                                // when absent.
                                vodItems.add(
                                        new ChannelItem(
                                                channelItem.getInt("vod_id"),
                                                channelItem.getString("title"),
                                                channelItem.getString("url"),
                                                channelItem.getString("stream_type").equals("DASH"),
                                                channelItem.optString("dash_license_url"),
                                                channelItem.optString("dash_token_url")));
                            } else {
                                // DASH recordings take dash_url and their license and token URLs;
                                // other recordings take url with null for both. A missing favorite
                                // becomes 0, and only allow_download equal to 1 enables download.
                                if (channelItem.getString("stream_type").equals("DASH")) {
                                    vodList.add(
                                            new VodItem(
                                                    channelItem.getInt("vod_id"),
                                                    channelItem.getString("title"),
                                                    channelItem.getString("description"),
                                                    channelItem.getString("date"),
                                                    channelItem.getString("time"),
                                                    channelItem.getString("dash_url"),
                                                    channelItem.getString("image_poster"),
                                                    (byte) channelItem.optInt("favorite"),
                                                    channel.id,
                                                    true,
                                                    channelItem.optString("dash_license_url"),
                                                    channelItem.optString("dash_token_url"),
                                                    channelItem.optInt("allow_download") == 1));
                                } else {
                                    vodList.add(
                                            new VodItem(
                                                    channelItem.getInt("vod_id"),
                                                    channelItem.getString("title"),
                                                    channelItem.getString("description"),
                                                    channelItem.getString("date"),
                                                    channelItem.getString("time"),
                                                    channelItem.getString("url"),
                                                    channelItem.getString("image_poster"),
                                                    (byte)channelItem.optInt("favorite"),
                                                    channel.id,
                                                    false,
                                                    null,
                                                    null,
                                                    channelItem.optInt("allow_download") == 1));
                                }
                            }
                        }

                        // The fragment receives both lists and the live URL in one broadcast;
                        // liveUrl may still be null if no answer has carried a LIVE item.
                        ChannelDetailsFragment2.broadcastLiveStream(this, vodList, liveUrl, vodItems);
                        Log.d(TAG, "onResponse: liveUrl -> " + liveUrl);
                    } else if (!handleErrorResponse(jsonObject, requestCode)) {
                        try {
                            AnalyticsEvents.logError(this, getLocalClassName(), "StatusNotTrue",
                                    errorResponse);
                        } catch (Exception e) {
                            /* do nothing */
                        }
                        snackbar = SnackbarHelper
                                .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, retryNetworkListener);
                        snackbar.show();
                    }
                } catch (JSONException e) {
                    try {
                        AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", errorResponse);
                    } catch (Exception ex) {
                        /* do nothing */
                    }
                    snackbar = SnackbarHelper
                            .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, retryNetworkListener);
                    snackbar.show();
                }
                break;
            // State 1 broadcasts data.token to the fragment as the license key; any other state
            // shows a snackbar whose retry reloads the VOD list, and a parse error is only logged.
            case REQUEST_GET_RECORDINGS:
                try {
                    JSONObject res = new JSONObject(errorResponse);
                    if (res.getInt("state") == 1) {
                        ChannelDetailsFragment2.broadcastLicenseKey(this, res.getJSONObject("data").getString("token"));
                    } else {
                        try {
                            AnalyticsEvents.logError(this, getLocalClassName(), "StatusNotTrue",
                                    errorResponse);
                        } catch (Exception e) {
                            /* do nothing */
                        }
                        snackbar = SnackbarHelper
                                .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, retryNetworkListener);
                        snackbar.show();
                    }
                } catch (JSONException ex) {
                    try {
                        AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", errorResponse);
                    } catch (Exception e) {
                        /* do nothing */
                    }
                }
                break;
            // A success status stores the new access token and starts the URL request for the
            // pending item without DRM. Any other status, or a parse error, closes the progress
            // dialog, tells the fragment which item failed and shows a short error.
            case REQUEST_GET_DOWNLOAD_TOKEN:
                try {
                    JSONObject jsonObject = new JSONObject(errorResponse);
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                            SessionManager.getInstance(ChannelDetailsActivity.this).setAccessToken(
                                    jsonObject.getJSONObject("response").getString("token"));
                            // pendingDownload is cleared only on success; the failure branches
                            // below still read it.
                            startDownload(pendingDownload, false);
                            pendingDownload = null;
                    } else {
                        try {
                            AnalyticsEvents.logError(this, getLocalClassName(), "JsonError",
                                    errorResponse);
                        } catch (Exception e) {
                            /* do nothing */
                        }
                        if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                            loadingDialog2.dismiss();
                        }
                        playerFragment.setAdapterDate(pendingDownload.id);
                        snackbar = SnackbarHelper
                                .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } catch (JSONException ex) {
                    try {
                        AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", errorResponse);
                    } catch (Exception e) {
                        /* do nothing */
                    }
                    if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                        loadingDialog2.dismiss();
                    }
                    playerFragment.setAdapterDate(pendingDownload.id);
                    snackbar = SnackbarHelper
                            .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error, Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                break;
            // The reset comes before parsing, so a malformed answer also leaves the pre-request
            // value; state 1 replaces it with the server's favorite value. The closing broadcast
            // runs on every path and ends the status 2 shown by addToFavorites.
            case REQUEST_SET_FAVORITE:
                channel.favoriteStatus = favoriteStatusBeforeRequest;
                try {
                    JSONObject response = new JSONObject(errorResponse);
                    if (response.optInt("state") == 1) {
                        channel.favoriteStatus = (byte) response.getInt("favorite");
                    } else if (!handleErrorResponse(response, requestCode)) {
                        SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error,
                                Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error,
                            Snackbar.LENGTH_LONG).show();
                }
                ChannelDetailsFragment2.broadcastFavoriteStatus(this, channel.favoriteStatus);
                break;
            default: // responses to startDownload requests, which use negative codes
                try {
                    if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                        loadingDialog2.dismiss();
                    }
                    // The queued item's slot is cleared before the body is parsed. This keeps
                    // the other queued items at their indexes even when the JSON is malformed.
                    VodItem vod = downloadQueue.set((int) requestCode * -1 - 1, null);
                    JSONObject jsonObject = new JSONObject(errorResponse);
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                        JSONObject response = jsonObject.getJSONObject("response");
                        // Queues the download only when size plus the 20 MB margin is strictly
                        // below the free space in the download folder; a missing size reads as 0,
                        // so only the margin is checked.
                        if (response.optLong("size") + DOWNLOAD_SPACE_MARGIN_BYTES < StorageUtils.getAvailableSpace(this, HSSAgent.getDownloadManager().getCurrentDownloadFolder())) {
                            HashMap<String, String> metadata = new HashMap<>();
                            // The channel id, date and time travel as string metadata with the
                            // download item.
                            metadata.put("metaKeyVodChannelId", "" + vod.channelId);
                            metadata.put("metaKeyVodDate", vod.date);
                            metadata.put("metaKeyVodTime", vod.time);
                            // The server supplies the media URL, the Widevine license and token
                            // URLs, the download id and the size; duration is multiplied by 1000,
                            // so 90 becomes 90,000. The item's own url, license and token URLs are
                            // passed as well.
                            queueDownload(new DownloadItem(
                                    vod.id,
                                    vod.title,
                                    1,
                                    vod.imagePoster,
                                    vod.description,
                                    response.getString("media_url"),
                                    response.getJSONObject("drm_urls")
                                            .getString("widevine_license_url"),
                                    response.getJSONObject("drm_urls")
                                            .getString("widevine_token_url"),
                                    response.getLong("duration") * 1000L,
                                    2,
                                    response.getLong("download_id"),
                                    response.optLong("size"),
                                    vod.url,
                                    vod.licenseUrl,
                                    vod.tokenUrl,
                                    metadata));
                        } else {
                            // Without enough space, the server's download id is saved to the sync
                            // table with -1 and 2, the sync service is started and the user sees
                            // an insufficient-space dialog; the fragment is told the item did not
                            // start.
                            SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
                            DownloadServerSyncDao downloadServerSyncDao = new DownloadServerSyncDao(db);
                            downloadServerSyncDao.saveDownloadStatus(
                                    response.getLong("download_id"),
                                    -1L, 2);
                            db.close();
                            DownloadSyncService.start(this);
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.error_insufficient_space)
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                            playerFragment.setAdapterDate(vod.id);
                        }
                    } else {
                        try {
                            AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", errorResponse);
                        } catch (Exception e) {
                            /* do nothing */
                        }

                        // A refused request first tells the fragment the item did not start. A
                        // duplicate error shows the server's message and asks the user whether to
                        // go on, and Yes hands the item to ChannelDetailsDownloadDialogListener;
                        // other errors show the message in a snackbar.
                        playerFragment.setAdapterDate(vod.id);
                        if (jsonObject.optString("error").equalsIgnoreCase("duplicate")) {
                            new AlertDialog.Builder(ChannelDetailsActivity.this)
                                    .setMessage(jsonObject.getString("message"))
                                    .setPositiveButton(R.string.yes, new ChannelDetailsDownloadDialogListener(this, vod))
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                        } else {
                            Snackbar snackbar1 = SnackbarHelper
                                    .makeSnackbar(findViewById(R.id.layoutContent), jsonObject.getString(
                                            "message"), Snackbar.LENGTH_LONG);
                            snackbar1.show();
                        }
                    }
                } catch (JSONException ex) {
                    try {
                        AnalyticsEvents.logError(ChannelDetailsActivity.this, getLocalClassName(), "JsonError", errorResponse);
                    } catch (Exception e) {
                        /* do nothing */
                    }
                }
                break;
        }
    }

    /**
     * Handles requests that fail with a VolleyError: the error is logged, and then each listed
     * code gets its snackbar; a failed session refresh gets only the log.
     */
    @Override
    public void onResponse(long requestCode, VolleyError error) {
        try {
            AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", error.getMessage());
        } catch (Exception ex) {
            /* do nothing */
        }
            // Failures of the list, live ping and IP calls show indefinite snackbars whose retry
            // re-runs that call; the license-token failure retries through loadStreamUrl.
            if (requestCode == REQUEST_GET_FULL_URL) {
                requestQueue = null;
                snackbar = SnackbarHelper
                        .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, retryNetworkListener);
                snackbar.show();
            } else if (requestCode == REQUEST_GET_RECORDINGS) {
                snackbar = SnackbarHelper
                        .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, retryNetworkListener);
                snackbar.show();
            } else if (requestCode == REQUEST_CHECK_LIVE_STREAM) {
                requestQueue = null;
                snackbar = SnackbarHelper
                        .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error,
                                Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, retryPlaylistListener);
                snackbar.show();
            } else if (requestCode == REQUEST_VALIDATE_IP_ADDRESS) {
                requestQueue = null;
                snackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent),
                        R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, retryLoginListener);
                snackbar.show();
            } else if (requestCode == REQUEST_GET_DOWNLOAD_TOKEN) {
                if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                    loadingDialog2.dismiss();
                }
                playerFragment.setAdapterDate(pendingDownload.id);
                snackbar = SnackbarHelper
                        .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error, Snackbar.LENGTH_LONG);
                snackbar.show();
            } else if (requestCode == REQUEST_SET_FAVORITE) {
                ChannelDetailsFragment2.broadcastFavoriteStatus(this, favoriteStatusBeforeRequest);
                SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error,
                        Snackbar.LENGTH_LONG).show();
            } else if (requestCode < 0) { // startDownload requests use negative codes
                if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                    loadingDialog2.dismiss();
                }
                // Uses the same slot mapping as the answer handler: code -3 clears index 2, and
                // the item held there tells the fragment which download failed.
                VodItem vodItem = downloadQueue.set((int) requestCode * -1 - 1, null);
                playerFragment.setAdapterDate(vodItem.id);
                snackbar = SnackbarHelper
                        .makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
    }
}
