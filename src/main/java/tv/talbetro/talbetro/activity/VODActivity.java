/*
 * Shows ChannelDetailsFragment for a catch-up item or a downloaded copy from the intent, and
 * handles the fragment's server calls. On first creation the fragment is built from the intent
 * extras and put into layoutContent. After recreation the existing fragment is found there instead
 * of a second one being added. Licence and favourite requests use this activity as both listeners:
 * onError routes bodies by request code, and onResponse treats every network failure the same way.
 * The favourite item and value are kept in fields, so a renewed session can resend the same
 * change.
 */
package tv.talbetro.talbetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.view.WindowManager;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.fragment.ChannelDetailsFragment;
import tv.talbetro.talbetro.fragment.ChannelDetailsFragment2;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.VodItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;

/**
 * Plays one catch-up item or its download in ChannelDetailsFragment, keeping the screen on. It
 * fetches the item's licence key and sets or clears the item as a favourite on the server.
 */
public class VODActivity extends BaseSessionActivity implements RequestHandler.ErrorListener,
        RequestHandler.ResponseListener {

    /**
     * These codes let onError and onSessionValid tell the licence request from the favourite
     * request.
     */
    private static final int REQUEST_GET_LICENSE_KEY = 1;
    private static final int REQUEST_SET_FAVORITE = 2;

    public ChannelDetailsFragment channelFragment;
    /**
     * The item to hand to the cast device once a session is connected; null when it plays here.
     */
    public Parcelable castItem;
    private VodItem favoriteItem;
    private boolean favorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithCode(savedInstanceState, 28);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_channel_details);

        Intent intent = getIntent();
        VodItem vod = intent.getParcelableExtra("extraVOD");
        DownloadItem download = intent.getParcelableExtra("extraDownload");
        if (intent.getBooleanExtra("extraCast", false)) {
            // With the cast flag set, the catch-up item wins when both extras are present; with
            // neither extra, castItem stays null.
            castItem = vod != null ? vod : download;
        }
        if (savedInstanceState == null) {
            channelFragment = ChannelDetailsFragment.newInstance(vod, download,
                    intent.getIntExtra("extraSeekTime", 0), intent.getBooleanExtra("extraFromDownloads", false),
                    intent.getStringExtra("extraTransitionName"));
            // replace rather than add keeps a single fragment in layoutContent, and the recreation
            // branch relies on that to find it by id.
            getSupportFragmentManager().beginTransaction().replace(R.id.layoutContent, channelFragment).commit();
        } else {
            channelFragment = (ChannelDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.layoutContent);
        }
    }

    public void setCastItem(Parcelable item) {
        castItem = item;
    }

    /**
     * Asks the token URL for the licence key, which is then broadcast to the player.
     */
    public void loadLicenseKey(String tokenUrl) {
        addRequest(RequestGenerator.fetchUrl(this, tokenUrl, this, this, REQUEST_GET_LICENSE_KEY).build());
    }

    /**
     * Sends the favourite change; false when offline, so nothing was sent.
     */
    public boolean setFavorite(VodItem item, boolean favorite) {
        if (!NetworkUtils.isConnected(this)) {
            SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent), R.string.error_no_internet,
                    Snackbar.LENGTH_LONG).show();
            return false;
        }
        // Item and value are kept before sending, so onError can apply the change and
        // onSessionValid can resend it.
        favoriteItem = item;
        this.favorite = favorite;
        addRequest(RequestGenerator.setVodFavorite(this, item.id, favorite, this, this, REQUEST_SET_FAVORITE).build());
        return true;
    }

    /**
     * The response body, in RequestHandler's convention.
     */
    @Override
    public void onError(long requestCode, String body) {
        try {
            JSONObject response = new JSONObject(body);
            // A missing state reads as 0 and counts as failure. handleErrorResponse is asked
            // first, and the generic snackbar appears only when it returns false.
            if (response.optInt("state") != 1) {
                if (!handleErrorResponse(response, requestCode)) {
                    showError();
                }
            } else if (requestCode == REQUEST_GET_LICENSE_KEY) {
                // The token inside data is handed to ChannelDetailsFragment2's broadcast, which is
                // how the key reaches the player.
                ChannelDetailsFragment2.broadcastLicenseKey(this, response.getJSONObject("data").getString("token"));
            } else {
                // Any other successful code is the favourite reply. The local item gets 1 or 0
                // only after the server confirms, and the fragment then redraws its button.
                favoriteItem.favorite = (byte) (favorite ? 1 : 0);
                channelFragment.updateFavoriteButton();
            }
        } catch (JSONException e) {
            showError();
        }
    }

    /**
     * The network error, in RequestHandler's convention.
     */
    @Override
    public void onResponse(long requestCode, VolleyError error) {
        showError();
    }

    private void showError() {
        SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent), R.string.error_unknown_error,
                Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onSessionValid(long requestCode) {
        // A favourite request is resent with the stored item and value. Any other code, such as
        // the licence request, is handed to the fragment to retry.
        if (requestCode == REQUEST_SET_FAVORITE) {
            setFavorite(favoriteItem, favorite);
        } else {
            channelFragment.onRetryRequested();
        }
    }

    @Override
    protected void onStateChanged(int mode) {
    }

    @Override
    protected void onDownloadUpdate(DownloadItem item) {
    }

    /**
     * Both search callbacks return false and leave the query to default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
