/*
 * Shows a grid of radio channels with a language spinner, a search filter and an embedded player
 * fragment. setupViews builds the grid and calls loadRadios. Online, loadRadios queues the radio
 * request behind a progress dialog; offline, it starts a connectivity watch and shows a retry
 * snackbar. onStateChanged, the snackbar action and onSessionValid all call loadRadios again.
 * onError parses the reply, fills the spinner and the channel adapter, picks the channel to play
 * and starts playback, while onResponse reports request failures. The chosen channel is kept in
 * selectedRadio, and each choice is recorded in the recently watched table through
 * saveSelectedRadio.
 */
package tv.talbetro.talbetro.activity;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.adapter.RadioChannelAdapter;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.decoration.GridSpacingDecoration;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.RecentlyWatchedDao;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.RadioChannel;
import tv.talbetro.talbetro.model.EpisodeItem;
import tv.talbetro.talbetro.fragment.RadioPlayerFragment;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;

public class RadiosActivity extends BaseSessionActivity implements RequestHandler.ErrorListener, RequestHandler.ResponseListener, RadioChannelAdapter.RadioChannelClickListener, View.OnClickListener {

    RecyclerView recyclerView;
    RadioChannelAdapter radioAdapter;
    Spinner languageSpinner;
    TextView languageLabel;
    private GridLayoutManager layoutManager;
    private GridSpacingDecoration spacingDecoration;
    private Snackbar snackbar;
    private ProgressDialog progressDialog;
    private RadioChannel selectedRadio;

    /**
     * Only one progress dialog is kept at a time. A retry while a dialog is still open queues
     * another request but opens no second dialog, because progressDialog is reset to null only
     * when it is dismissed.
     */
    private void loadRadios() {
        if (NetworkUtils.isOnline(this)) {
            // Online, any connectivity watch left from an earlier offline attempt is stopped
            // before the request is queued.
            stopConnectivityWatch();
            addRequest(RequestGenerator.getRadio(this, this, this).getRequest());
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
            }
        } else {
            // Offline, the load is retried later either by onStateChanged or by the snackbar's
            // retry action, which reaches this method through onClick.
            startConnectivityWatch(0);
            snackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_radios), R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, this);
            snackbar.show();
        }
    }

    /**
     * Builds the toolbar, spinner and grid before calling loadRadios, because the reply handler
     * writes into languageSpinner and recyclerView and needs both to be set.
     */
    private void setupViews() {
        setupToolbar(true);
        languageLabel = findViewById(R.id.textViewLanguage);
        languageSpinner = findViewById(R.id.spinnerLanguage);
        languageSpinner.setOnItemSelectedListener(new RadiosFilterListener(this));
        // The column count is read from a resource, so it can differ per configuration.
        // onConfigurationChanged rereads it into both the layout manager and the spacing
        // decoration, which keeps the two at the same count.
        layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.radio_column_count));
        spacingDecoration = new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.padding_medium), getResources().getInteger(R.integer.radio_column_count));
        recyclerView = findViewById(R.id.recyclerViewRadios);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(spacingDecoration);
        // The player fragment is put in place before any channel is known. startPlayback is called
        // only once a reply or a tap selects a channel.
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutMusicPlayer, new RadioPlayerFragment()).commit();
        loadRadios();
    }

    /**
     * Any change of network state dismisses the offline snackbar and reloads, whatever the new
     * state is. loadRadios itself checks whether the device is online.
     */
    @Override
    protected void onStateChanged(int networkState) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        loadRadios();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back handling, the player fragment is asked for its status, the same
        // call made when the toolbar home button is pressed.
        RadioPlayerFragment.requestStatus(this);
    }

    @Override
    public void onClick(View view) {
        // Only the snackbar's retry action is handled here; clicks on other views do nothing.
        switch (view.getId()) {
            case R.id.snackbar_action:
                loadRadios();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutManager.setSpanCount(getResources().getInteger(R.integer.radio_column_count));
        spacingDecoration.setColumns(getResources().getInteger(R.integer.radio_column_count));
        // The adapter stays null until the first successful reply, so only a grid that already
        // exists is redrawn with the new column count.
        if (radioAdapter != null) {
            radioAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is entered through onCreateWithCode. setContentView must run before
        // setupViews, whose findViewById calls need the inflated layout.
        super.onCreateWithCode(savedInstanceState, 12);
        setContentView(R.layout.activity_radios);
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateMenuWithSearch(R.menu.menu_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            RadioPlayerFragment.requestStatus(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // searchView comes from the base class and may still be null, so its focus is cleared only
        // when it exists.
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    @Override
    public boolean onQueryTextChange(String queryString) {
        // A query typed before the response arrives is ignored, because radioAdapter is still null.
        if (radioAdapter != null) {
            radioAdapter.filterByText(queryString);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String queryString) {
        // Returning false leaves submit handling to the search view; filtering already happens on
        // each text change.
        return false;
    }

    /**
     * Receives the reply body of the radio request and handles every outcome. State 1 builds the
     * screen, any other state goes to handleErrorResponse, and JSON that cannot be parsed shows a
     * retry snackbar.
     */
    @Override
    public void onError(long requestCode, String response) {
        // The dialog is dismissed first, so no branch below leaves it open, a JSON failure
        // included, unless handleErrorResponse leads to a new one being shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("state") == 1) {
                List<String> languageList = new ArrayList<>();
                // Position 0 of the spinner is a prompt, so each language sits one place after its
                // index in the cats array: the first category appears at position 1.
                languageList.add(getString(R.string.select_language));
                ArrayList<RadioChannel> radioList = new ArrayList<>();
                SQLiteDatabase database;
                // -1 means the launching intent passed no channel id.
                int defaultRadioId = getIntent().getIntExtra("extraInitialRadioChannelId", -1);
                // No channel was requested: fall back to the most recently played one
                if (defaultRadioId == -1) {
                    // The database is opened only to read the latest entry of type 5, the same
                    // type that saveSelectedRadio writes, and it is closed right after the read.
                    database = new DatabaseHelper(RadiosActivity.this).getWritableDatabase();
                    RecentlyWatchedDao recentlyWatchedDao = new RecentlyWatchedDao(database);
                    EpisodeItem recentItem = recentlyWatchedDao.getLatestItem(5);
                    database.close();
                    if (recentItem != null) {
                        defaultRadioId = recentItem.itemId;
                    }
                }
                JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("radio");
                JSONArray languageArray = jsonObject.getJSONObject("data").getJSONObject("lang").getJSONObject("data").getJSONArray("cats");
                // Maps each cat_id to its name so that each radio's rdctid becomes a language
                // name. An rdctid with no matching category yields null from the SparseArray.
                SparseArray<String> categoryNameArray = new SparseArray<>();
                for (int i = 0; i < languageArray.length(); i++) {
                    JSONObject item = languageArray.getJSONObject(i);
                    languageList.add(item.getString("name"));
                    categoryNameArray.put(item.getInt("cat_id"), item.getString("name"));
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    Log.d("RadiosActivity", "RADIO : " + item);
                    // getInt and getString throw JSONException when a key is missing, so the whole
                    // reply falls into the catch block and no half-built list reaches the adapter.
                    RadioChannel radioChannel = new RadioChannel(item.getInt("id"), item.getString("title"), "", item.getString("image"), categoryNameArray.get(item.getInt("rdctid")), item.getString("url"));
                    radioList.add(radioChannel);
                    // The first channel is chosen when no default id exists, or after the loop
                    // when the default id matches no channel.
                    if ((defaultRadioId == -1 && i == 0) || defaultRadioId == radioChannel.id) {
                        selectedRadio = radioChannel;
                        saveSelectedRadio(selectedRadio);
                    }
                }
                if (selectedRadio == null && !radioList.isEmpty()) {
                    selectedRadio = radioList.get(0);
                    saveSelectedRadio(selectedRadio);
                }
                if (selectedRadio != null) {
                    // Playback starts only when the list holds at least one channel. An empty
                    // radio array leaves the player idle and the grid empty.
                    RadioPlayerFragment.startPlayback(this, selectedRadio);
                }
                ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(this, R.layout.item_spinner_display, languageList);
                languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                languageSpinner.setAdapter(languageAdapter);
                // The adapter highlights the chosen channel's id, or the default id when no
                // channel exists at all.
                radioAdapter = new RadioChannelAdapter(this, radioList, selectedRadio != null ? selectedRadio.id : defaultRadioId, this);
                recyclerView.setAdapter(radioAdapter);
            } else {
                // When handleErrorResponse reports that it has dealt with the error, a progress
                // dialog is shown again. Otherwise the reply is logged and a retry snackbar
                // appears.
                if (!handleErrorResponse(jsonObject, requestCode)) {
                    try {
                        // Any exception from analytics logging is swallowed, so a failed log
                        // cannot stop the snackbar from being shown.
                        AnalyticsEvents.logError(this, getLocalClassName(), "StatusNotTrue", response);
                    } catch (Exception ignored) {
                    }
                    SnackbarHelper.makeSnackbar(findViewById(R.id.activity_radios), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, this).show();
                } else {
                    progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
                }
            }
        } catch (JSONException e) {
            try {
                AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", response);
            } catch (Exception ignored) {
            }
            SnackbarHelper.makeSnackbar(findViewById(R.id.activity_radios), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, this).show();
        }
    }

    @Override
    protected void onSessionValid(long requestCode) {
        loadRadios();
    }

    @Override
    protected void onDownloadUpdate(DownloadItem item) {
    }

    @Override
    public void onChannelClick(int position) {
        RadioChannel radioChannel = radioAdapter.getItem(position);
        radioAdapter.setSelectedChannel(radioChannel.id);
        if (radioChannel.id != selectedRadio.id) {
            RadioPlayerFragment.startPlayback(this, radioChannel);
            selectedRadio = radioChannel;
            saveSelectedRadio(selectedRadio);
        }
    }

    @Override
    public void onResponse(long requestCode, VolleyError error) {
        try {
            AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", error.getMessage());
        } catch (Exception ignored) {
        }
        // The dialog may already have been dismissed by an earlier response.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        SnackbarHelper.makeSnackbar(findViewById(R.id.activity_radios), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, this).show();
    }

    /**
     * Inserts or updates the channel in recently watched under type 5. When findItemId returns -1
     * a new row is added; otherwise only its watch time is refreshed. The fallback in onError
     * reads this back through getLatestItem.
     */
    private void saveSelectedRadio(RadioChannel radioChannel) {
        SQLiteDatabase database = new DatabaseHelper(this).getWritableDatabase();
        RecentlyWatchedDao recentlyWatchedDao = new RecentlyWatchedDao(database);
        long id = recentlyWatchedDao.findItemId(radioChannel.id, 5);
        if (id == -1) {
            recentlyWatchedDao.addTypeFive(radioChannel);
        } else {
            recentlyWatchedDao.updateWatchTime(radioChannel.id, 5);
        }
        database.close();
    }
}
