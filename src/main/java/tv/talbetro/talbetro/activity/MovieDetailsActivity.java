/*
 * Binds a Movie2 taken from the intent to the views, then fills the cast row and the
 * related-movies list from a details request or, after recreation, from the saved bundle. Every
 * server reply reaches one of two callbacks, keyed by request code: onError receives response
 * bodies and onResponse receives Volley failures. A download runs as a chain. startAction checks
 * confirmation, folder, network and Wi-Fi setting, then asks for a token. The token reply triggers
 * the download-URL request, and that reply goes to queueDownload. Each failure path re-enables
 * actionButton. The CastManager follows onStart and onStop and decides whether playback goes to
 * the cast device.
 */
package tv.talbetro.talbetro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cytavex.hss.HSSAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.adapter.MoviesHorizontalAdapter;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadServerSyncDao;
import tv.talbetro.talbetro.decoration.SpaceItemDecoration;
import tv.talbetro.talbetro.dialog.PlayOptionsDialogFragment;
import tv.talbetro.talbetro.model.CastMember;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.Movie2;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.service.DownloadSyncService;
import tv.talbetro.talbetro.service.DownloadVideoService;
import tv.talbetro.talbetro.util.CastManager;
import tv.talbetro.talbetro.util.IntentLauncher;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.util.StorageUtils;
import tv.talbetro.talbetro.widget.ImageLoaderImageView;
import tv.talbetro.talbetro.widget.SnackbarHelper;

/**
 * A movie's synopsis, cast and crew row and related movies, with play (movie or trailer) and, when
 * the movie allows it, download.
 */
public class MovieDetailsActivity extends BaseSessionActivity implements View.OnClickListener, DialogInterface.OnClickListener,
        RequestHandler.ErrorListener, RequestHandler.ResponseListener,
        MoviesHorizontalAdapter.MovieHorizontalClickListener, PlayOptionsDialogFragment.PlayOptionsListener {

    /**
     * These request codes route each body in onError: one for the details, then the two download
     * steps, token before URL.
     */
    private static final int REQUEST_DETAILS = 1;
    private static final int REQUEST_DOWNLOAD_TOKEN = 2;
    private static final int REQUEST_DOWNLOAD_URL = 3;

    /**
     * Read from "extraMovie" in onCreate and dereferenced straight away, so the launching intent
     * must carry it.
     */
    Movie2 movie;
    /**
     * These lists stay null until the details response or the saved bundle fills them. They are
     * saved as they are, null included.
     */
    ArrayList<CastMember> cast;
    ArrayList<Movie2> related;
    View castProgress;
    View relatedProgress;
    View actionButton;
    View poster;
    View posterOverlay;
    boolean revealBackdrop;
    private TextView descriptionView;
    private View readLessButton;
    private ViewGroup castLayout;
    private RecyclerView relatedView;
    private MoviesHorizontalAdapter relatedAdapter;
    private CastManager castManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithCode(savedInstanceState, 5);
        setContentView(R.layout.activity_movie_details);
        setupToolbar(true);
        movie = getIntent().getParcelableExtra("extraMovie");
        castManager = new CastManager(this);
        setTitle(movie.name);
        ((TextView) findViewById(R.id.textViewName)).setText(movie.name);
        ((TextView) findViewById(R.id.textViewGenre)).setText(movie.genre);
        descriptionView = (TextView) findViewById(R.id.textViewDescription);
        descriptionView.setText(movie.description);
        descriptionView.setOnClickListener(this);
        readLessButton = findViewById(R.id.buttonReadLess);
        readLessButton.setOnClickListener(new ReloadButtonListener(this));
        poster = findViewById(R.id.imageViewPoster);
        ((ImageLoaderImageView) poster).setImageUrl(movie.imageUrl);
        // Transition names exist only from Lollipop on. The name comes from the launching screen,
        // as onMovieClick shows, so the poster animates from the tapped thumbnail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            poster.setTransitionName(getIntent().getStringExtra("extraImageTransitionName"));
        posterOverlay = findViewById(R.id.buttonPlayOverlay);
        posterOverlay.setOnClickListener(new PlayButtonListener(this));
        // Registered on the poster's view tree, so the listener is called after layout passes, not
        // once.
        poster.getViewTreeObserver().addOnGlobalLayoutListener(new PosterVisibilityListener(this));
        findViewById(R.id.buttonPlay).setOnClickListener(new PlayButtonListener(this));
        actionButton = findViewById(R.id.buttonDownload);
        actionButton.setOnClickListener(this);
        // Download is offered only when the movie's flag allows it; for related movies parseMovie
        // sets that flag from allow_download being non-zero.
        actionButton.setVisibility(movie.downloadAllowed ? View.VISIBLE : View.GONE);
        castProgress = findViewById(R.id.progressBarCast);
        relatedProgress = findViewById(R.id.progressBarRelated);
        castLayout = (ViewGroup) findViewById(R.id.layoutCast);
        relatedView = (RecyclerView) findViewById(R.id.recyclerViewRelatedMovies);
        relatedView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        relatedView.addItemDecoration(new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.padding_medium)));
        ImageView backdrop = (ImageView) findViewById(R.id.imageViewBackdrop);
        // A new screen reveals the blurred backdrop once loaded; a restored one shows it at once.
        revealBackdrop = savedInstanceState == null;
        if (!revealBackdrop)
            backdrop.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(movie.imageUrl, new ImageViewAware(backdrop), null, null, new MovieDetailsImageListener(this), null);
        // A fresh screen requests the details. A restored one makes no request: it reads both
        // lists from the bundle and posts DetailsLoadRunnable to castLayout, so that work runs on
        // the UI thread after onCreate returns.
        if (savedInstanceState == null) {
            loadDetails();
        } else {
            cast = savedInstanceState.getParcelableArrayList("saveStateCast");
            related = savedInstanceState.getParcelableArrayList("saveStateRelated");
            castLayout.post(new DetailsLoadRunnable(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cast tracking covers only the visible lifetime: it starts here and stops in onStop.
        castManager.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        castManager.stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null list is stored as null, so a restore before the details ever arrived gives back
        // null lists.
        outState.putParcelableArrayList("saveStateCast", cast);
        outState.putParcelableArrayList("saveStateRelated", related);
        super.onSaveInstanceState(outState);
    }

    /**
     * Online, it stops the connectivity watch, shows both progress bars and sends the details
     * request with this activity as both listeners. Offline, it starts a watch under
     * REQUEST_DETAILS and shows the retry snackbar. onSessionValid and onStateChanged both call it
     * again.
     */
    final void loadDetails() {
        if (NetworkUtils.isConnected(this)) {
            stopConnectivityWatch();
            castProgress.setVisibility(View.VISIBLE);
            relatedProgress.setVisibility(View.VISIBLE);
            addRequest(RequestGenerator.getMovieDetails(this, movie.id, this, this).getRequest());
        } else {
            startConnectivityWatch(REQUEST_DETAILS);
            showError(R.string.error_no_internet);
        }
    }

    private void showError(int message) {
        // The snackbar is indefinite, so the retry action stays on screen until it is used or
        // dismissed.
        SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent), message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, new RetryButtonListener(this)).show();
    }

    /**
     * One view per cast or crew member; a tap opens that person's page.
     */
    final void showCast() {
        // The layout is cleared first, so a second call replaces the rows instead of appending a
        // duplicate set.
        castLayout.removeAllViews();
        for (int i = 0; i < cast.size(); i++) {
            View item = getLayoutInflater().inflate(R.layout.item_cast_member, castLayout, false);
            ImageLoaderImageView photo = (ImageLoaderImageView) item.findViewById(R.id.imageView);
            photo.setImageUrl(cast.get(i).photoUrl);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                photo.setTransitionName("transitionNameCastThumbnail" + cast.get(i).id);
            ((TextView) item.findViewById(R.id.textViewName)).setText(cast.get(i).name);
            // The tag holds the index into cast. Cast rows are the only views besides the
            // description and actionButton that get this listener, so onClick's last branch always
            // has this tag.
            item.setTag(i);
            item.setOnClickListener(this);
            castLayout.addView(item);
        }
    }

    final void showRelated() {
        // A new adapter over the current related list is made on every call, and taps are reported
        // to onMovieClick.
        relatedAdapter = new MoviesHorizontalAdapter(this, related, this);
        relatedView.setAdapter(relatedAdapter);
    }

    /**
     * Offers the trailer as well when the movie has one, otherwise starts the movie.
     */
    final void playMovie() {
        // A trailer counts only when the URL is non-null, non-empty and not the literal text
        // "null". Otherwise the movie starts with no dialog.
        if (movie.trailerUrl != null && !movie.trailerUrl.isEmpty() && !movie.trailerUrl.equals("null"))
            new PlayOptionsDialogFragment().show(getSupportFragmentManager(), "PlayOptions");
        else
            onPlayMovie();
    }

    /**
     * Without confirmation it asks first; once confirmed it checks the download folder, the
     * network and the Wi-Fi-only setting, then asks the server for a download token.
     */
    final void startAction(boolean confirmed) {
        // The checks run in order, and the first one that fails ends the attempt. Each failure
        // after confirmation re-enables actionButton before it informs the user.
        if (!confirmed) {
            new AlertDialog.Builder(this).setMessage(R.string.confirmation_download_movie)
                    .setPositiveButton(R.string.yes, new MovieDetailsConfirmListener(this))
                    .setNegativeButton(R.string.no, null).show();
        } else if (!new File(HSSAgent.getDownloadManager().getCurrentDownloadFolder()).exists()) {
            actionButton.setEnabled(true);
            new AlertDialog.Builder(this).setMessage(R.string.error_download_location_not_available)
                    .setPositiveButton(R.string.go_to_settings, new MovieDetailsSettingsListener(this))
                    .setNegativeButton(R.string.cancel, null).show();
        } else if (!NetworkUtils.isConnected(this)) {
            actionButton.setEnabled(true);
            SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent), R.string.error_no_internet,
                    Snackbar.LENGTH_LONG).show();
        } else if (getSharedPreferences("tv.talbetro.talbetro.DownloadPreferences", MODE_PRIVATE)
                .getBoolean("downloadWifiOnly", true) && !NetworkUtils.isWifi(this)) {
            actionButton.setEnabled(true);
            new AlertDialog.Builder(this).setMessage(R.string.confirmation_download_with_mobile_data)
                    .setPositiveButton(R.string.go_to_settings, new SettingsOpenListener(this))
                    .setNegativeButton(R.string.no, null).show();
        } else {
            // The reply arrives in onError under REQUEST_DOWNLOAD_TOKEN, which stores the token
            // and chains the download-URL request.
            addRequest(RequestGenerator.verifyLogin(this, this, this, REQUEST_DOWNLOAD_TOKEN).build());
        }
    }

    /**
     * Expanded lifts the line cap (Integer.MAX_VALUE) and shows readLessButton. Collapsed brings
     * back the four-line cap and hides the button.
     */
    static void toggleDetails(MovieDetailsActivity activity, boolean expanded) {
        activity.descriptionView.setMaxLines(expanded ? Integer.MAX_VALUE : 4);
        activity.readLessButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == descriptionView) {
            // A tap on the description only expands it and never collapses it.
            toggleDetails(this, true);
        } else if (v == actionButton) {
            startAction(false);
        } else {
            // The index was set as the tag in showCast; the same id-based transition name is
            // rebuilt so the thumbnail animates into CastActivity.
            int position = (Integer) v.getTag();
            String transitionName = "transitionNameCastThumbnail" + cast.get(position).id;
            Intent intent = new Intent(this, CastActivity.class);
            intent.putExtra("extraCast", cast.get(position));
            intent.putExtra("extraTransitionNameThumbnail", transitionName);
            // The home-screen flag is passed on unchanged, so every screen opened from here keeps
            // the same origin.
            intent.putExtra("extraFromHomeScreen", getIntent().getBooleanExtra("extraFromHomeScreen", false));
            IntentLauncher.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    v.findViewById(R.id.imageView), transitionName).toBundle());
        }
    }

    @Override
    public void onMovieClick(int position, View imageView) {
        // A related movie opens in a new instance of this activity, and its thumbnail's transition
        // name becomes the poster's name in onCreate.
        Intent intent = new Intent(this, MovieDetailsActivity.class);
        intent.putExtra("extraMovie", relatedAdapter.getItem(position));
        intent.putExtra("extraImageTransitionName", relatedAdapter.getTransitionName(position));
        intent.putExtra("extraFromHomeScreen", getIntent().getBooleanExtra("extraFromHomeScreen", false));
        IntentLauncher.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, imageView,
                relatedAdapter.getTransitionName(position)).toBundle());
    }

    /**
     * While casting it asks whether to play on the cast device; WatchMovieListener plays here.
     */
    @Override
    public void onPlayMovie() {
        // One WatchMovieListener serves both paths. While casting it is the No button; otherwise
        // it is called directly with a null dialog and button 0, so it must not depend on either.
        WatchMovieListener playHere = new WatchMovieListener(this);
        if (castManager.isCasting()) {
            new AlertDialog.Builder(this).setMessage(R.string.confirmation_play_on_cast_device)
                    .setPositiveButton(R.string.yes, this)
                    .setNegativeButton(R.string.no, playHere).show();
        } else {
            playHere.onClick(null, 0);
        }
    }

    /**
     * Plays the movie on the cast device.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This is reached only from the Yes button of onPlayMovie's dialog, the only dialog that
        // registers this activity as its listener.
        Intent intent = new Intent(this, WatchMovieActivity.class);
        intent.putExtra("extraMovie", movie);
        intent.putExtra("extraCastToDevice", true);
        startActivity(intent);
    }

    @Override
    public void onPlayTrailer() {
        Intent intent = new Intent(this, WatchTrailerActivity.class);
        intent.putExtra("extraMovie", movie);
        // Unlike the movie, the trailer follows the current casting state without asking the user.
        intent.putExtra("extraCastToDevice", castManager.isCasting());
        startActivity(intent);
    }

    private static Movie2 parseMovie(JSONObject obj) throws JSONException {
        // Here genre_name is passed twice and two arguments are fixed as "" and 0.0f. Only writer
        // and allow_download use opt reads, so a missing allow_download reads as 0 and means no
        // download. Any other missing key throws and fails the whole details response.
        return new Movie2(obj.getInt("id"), obj.getString("title"), obj.getInt("genre_id"),
                obj.getString("genre_name"), obj.getString("genre_name"), obj.getInt("lang_id"), "", 0.0f,
                obj.getString("duration"), obj.getString("realeased_date"), obj.getString("movie_poster_url"),
                obj.getString("portrait_image"), obj.getString("movie_director"), obj.optString("writer"),
                obj.getString("movie_desc"), obj.getString("url"), obj.getString("trailer_url"),
                obj.optInt("allow_download") != 0);
    }

    /**
     * Bodies are judged two ways. Details replies need state 1. For the two download steps, status
     * must equal "success" ignoring case. Download replies are then split by code: a token reply
     * leads to the URL request, and a URL reply leads to queueDownload.
     */
    @Override
    public void onError(long requestCode, String body) {
        try {
            JSONObject root = new JSONObject(body);
            if (requestCode == REQUEST_DETAILS) {
                // The progress bars are hidden before the state check, so they go away on both
                // success and failure.
                castProgress.setVisibility(View.GONE);
                relatedProgress.setVisibility(View.GONE);
                // A missing state reads as 0 and counts as failure. handleErrorResponse gets the
                // first chance, and only when it returns false does the generic retry error
                // appear.
                if (root.optInt("state") != 1) {
                    if (!handleErrorResponse(root, requestCode))
                        showError(R.string.error_unknown_error);
                    return;
                }
                JSONObject data = root.getJSONObject("data");
                JSONArray castArray = data.getJSONArray("cast");
                // New lists replace the old ones, so a reload never mixes two responses.
                cast = new ArrayList<>();
                for (int i = 0; i < castArray.length(); i++) {
                    JSONObject obj = castArray.getJSONObject(i);
                    cast.add(new CastMember(obj.getInt("id"), obj.getInt("cast_crew_id"), obj.getString("name"),
                            obj.getString("roles"), obj.getString("description"), obj.getString("photo")));
                }
                JSONArray relatedArray = data.getJSONArray("related");
                related = new ArrayList<>();
                for (int i = 0; i < relatedArray.length(); i++)
                    related.add(parseMovie(relatedArray.getJSONObject(i)));
                showCast();
                showRelated();
            } else if (!root.optString("status").equalsIgnoreCase("success")) {
                actionButton.setEnabled(true);
                SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent), root.optString("message"),
                        Snackbar.LENGTH_LONG).show();
            } else if (requestCode == REQUEST_DOWNLOAD_TOKEN) {
                // The token goes into SessionManager before the follow-up request under
                // REQUEST_DOWNLOAD_URL is built and queued.
                SessionManager.getInstance(this).setAccessToken(root.getJSONObject("response").getString("token"));
                addRequest(RequestGenerator.getDownloadUrlById(this, movie.id, 2, this, this, REQUEST_DOWNLOAD_URL).build());
            } else {
                // Only a successful REQUEST_DOWNLOAD_URL body reaches this branch.
                queueDownload(root.getJSONObject("response"));
            }
        } catch (JSONException e) {
            // Any JSON failure, in any step, re-enables the button and shows the retry snackbar.
            actionButton.setEnabled(true);
            showError(R.string.error_unknown_error);
        }
    }

    /**
     * Queues the movie (download type 0) when it fits with a 20 MB margin; otherwise the server
     * is told the download failed.
     */
    private void queueDownload(JSONObject response) throws JSONException {
        String folder = HSSAgent.getDownloadManager().getCurrentDownloadFolder();
        // The check uses a strict less-than, so free space exactly equal to size plus margin is
        // refused. A missing size reads as 0, which leaves only the margin to fit.
        if (response.optLong("size") + ChannelDetailsActivity.DOWNLOAD_SPACE_MARGIN_BYTES < StorageUtils.getRemainingSpace(this, folder)) {
            JSONObject drm = response.getJSONObject("drm_urls");
            DownloadVideoService.startDownload(this, new DownloadItem(movie.id, movie.name, 0, movie.imageUrl,
                    movie.description, response.getString("media_url"), drm.getString("widevine_license_url"),
                    drm.getString("widevine_token_url"), response.getLong("duration") * 1000L, 2,
                    response.getLong("download_id"), response.optLong("size"), movie.videoUrl, "", "",
                    new HashMap<String, String>()));
            SnackbarHelper.makeSnackbar(findViewById(R.id.layoutContent), R.string.message_download_added_to_queue,
                    Snackbar.LENGTH_LONG).show();
        } else {
            actionButton.setEnabled(true);
            // Status -1 for this download_id is written to the local sync table and the database
            // is closed before DownloadSyncService starts.
            SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
            new DownloadServerSyncDao(db).saveDownloadStatus(response.getLong("download_id"), -1L, 2);
            db.close();
            DownloadSyncService.start(this);
            new AlertDialog.Builder(this).setMessage(R.string.error_insufficient_space)
                    .setNegativeButton(R.string.cancel, null).show();
        }
    }

    @Override
    public void onResponse(long requestCode, VolleyError error) {
        // Volley failures of every request code arrive here. The progress bars, the button and the
        // retry snackbar are all reset, whichever request failed.
        castProgress.setVisibility(View.GONE);
        relatedProgress.setVisibility(View.GONE);
        actionButton.setEnabled(true);
        showError(R.string.error_unknown_error);
    }

    @Override
    protected void onSessionValid(long requestCode) {
        // requestCode is ignored, so a renewed session always reloads the details, even one
        // renewed during a download step.
        loadDetails();
    }

    @Override
    protected void onStateChanged(int mode) {
        // The mode is ignored, and every state change reloads the details.
        loadDetails();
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
