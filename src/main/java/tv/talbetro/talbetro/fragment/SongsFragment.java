/*
 * Drives a song screen that plays one song in an embedded video player, or hands it to a cast
 * session, above a pager of songs filtered by genre tab, language spinner and search text. On
 * start, loadSongs requests the catalogue. The parsed reply arrives in onError, which builds the
 * song, genre and language lists and picks currentSong; populateSongs then wires the pager.
 * Picking a song goes through playSong: directly when local, or, while casting, via a cast options
 * dialog whose result returns in onActivityResult. Both paths record the song with saveSong and
 * animate a grayscale poster out of the tapped view. Rotation outside fullscreen rebuilds the
 * whole layout in onConfigurationChanged while keeping the player, page, language and progress.
 */
package tv.talbetro.talbetro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.SongsActivity;
import tv.talbetro.talbetro.adapter.FilteredPagerAdapter;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.RecentlyWatchedDao;
import tv.talbetro.talbetro.dialog.CastOptionsDialog;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.EpisodeItem;
import tv.talbetro.talbetro.model.Song;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.player.Player;
import tv.talbetro.talbetro.util.CastManager;
import tv.talbetro.talbetro.util.NetworkReceiver;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.CustomTabLayout;
import tv.talbetro.talbetro.widget.PlayerControls;
import tv.talbetro.talbetro.widget.SnackbarHelper;
import tv.talbetro.talbetro.widget.VideoView;

public class SongsFragment extends BasePlayerFragment implements
        PlayerControls.ControlsListener,
        SearchView.OnQueryTextListener,
        RequestHandler.ResponseListener,
        RequestHandler.ErrorListener,
        View.OnClickListener {

    private RelativeLayout rootLayout;
    private View playerLayout;
    /**
     * Player layout params captured when entering fullscreen and put back when leaving it, so the
     * embedded size returns unchanged.
     */
    private ViewGroup.LayoutParams savedLayoutParams;
    private ImageView posterImage;
    VideoView videoView;
    PlayerControls controls;
    private NetworkReceiver networkReceiver;
    private ViewPager viewPager;
    Spinner languageSpinner;
    private CustomTabLayout tabLayout;
    private ProgressDialog loadingDialog;
    /**
     * Orientation at the moment fullscreen was entered; onConfigurationChanged compares against it
     * while fullscreen to set orientationChanged.
     */
    private int savedOrientation;
    private ImageLoader imageLoader;
    ColorMatrix grayscaleMatrix;
    ImageView posterView;
    /**
     * True once posterView has been added to rootLayout; animatePoster adds it only the first time
     * and afterwards just resets it.
     */
    private boolean posterAttached;
    /**
     * The view tapped in playSong while casting, kept so onActivityResult can animate the poster
     * from it after the dialog closes.
     */
    private View transitionView;
    private View castButton;
    private SearchView searchView;
    private CastManager.CastSessionListener playerListener = new CastSessionListener(this);
    private boolean fullscreen;
    /**
     * Set when the orientation changed during fullscreen; onFullscreenRequested then runs the
     * deferred layout rebuild when fullscreen is left.
     */
    private boolean orientationChanged;
    Song currentSong;
    /**
     * Stays null until a catalogue reply is parsed; onStart uses null to decide whether to load.
     */
    private ArrayList<Song> songs;
    FilteredPagerAdapter pagerAdapter;
    View arrowLeft;
    View arrowRight;
    /**
     * Index 0 holds the placeholder entry added in onError, so spinner position i maps to language
     * i - 1 of the reply.
     */
    private ArrayList<String> languageNames;
    /**
     * Index 0 holds the "all" entry, followed by one name per genre in reply order.
     */
    private ArrayList<String> genreNames;
    private Snackbar snackbar;
    /**
     * Song chosen while casting, held until the cast options dialog returns to onActivityResult.
     */
    private Song pendingSong;
    boolean resumeAfterCast;
    boolean playingFromCast;

    public SongsFragment() {
        super(11);
    }

    /**
     * Requests the catalogue when a network is reported. Otherwise it starts a connectivity watch
     * and shows an indefinite snackbar whose retry action comes back through onClick. The reply or
     * failure lands in onError or onResponse.
     */
    void loadSongs() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            stopConnectivityWatch();
            enqueueRequest(RequestGenerator.getSong(getActivity(), this, this).build());
            // The null check keeps repeated calls (retry, status change, onRetry) from stacking
            // dialogs; the dialog is set back to null when a reply or failure arrives.
            if (loadingDialog == null) {
                loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.loading), getString(R.string.please_wait));
            }
        } else {
            startConnectivityWatch(0);
            snackbar = SnackbarHelper.makeSnackbar(getView(), R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.retry, this);
            snackbar.show();
        }
    }

    /**
     * Called from onVideoPrepared after resumeAfterCast has been set. It hides the poster when a
     * cast session is connected and playingFromCast is set. Otherwise, with both flags set, it
     * clears them and shows the paused state. It always ends the activity's transitioning state.
     */
    void restorePlayer() {
        SongsActivity activity = (SongsActivity) getActivity();
        if (activity != null) {
            activity.setCastPlaying(true);
            imageLoader.displayImage(currentSong.poster, posterImage);
            if (sessionTracker.isCastConnected() && playingFromCast) {
                posterView.setVisibility(View.GONE);
            } else if (playingFromCast && resumeAfterCast) {
                playingFromCast = false;
                resumeAfterCast = false;
                posterView.setVisibility(View.GONE);
                controls.showPausedState(true);
            }
            activity.setTransitioning(false);
        }
    }

    /**
     * The network receiver is built around this controls instance, so any later replacement of
     * controls must rebuild the receiver too, as recreateControls does.
     */
    private void initControls() {
        controls = new PlayerControls(playerLayout, true, false, this);
        networkReceiver = new NetworkReceiver(getActivity(), controls);
    }

    /**
     * Builds fresh controls on the re-inflated player layout, carrying over the displayed
     * progress. The receiver is rebuilt to point at the new controls and is registered again only
     * if the old one was registered, so the registration still matches the onStart/onStop pairing.
     */
    private void recreateControls() {
        int progress = controls.getDisplayProgress();
        controls = new PlayerControls(playerLayout, true, false, this);
        controls.setProgress(progress);
        if (networkReceiver.isRegistered()) {
            networkReceiver.unregister();
            networkReceiver = new NetworkReceiver(getActivity(), controls);
            networkReceiver.register();
        } else {
            networkReceiver = new NetworkReceiver(getActivity(), controls);
        }
    }

    /**
     * Rewires the spinner and pager after a layout rebuild, using the already parsed lists. Unlike
     * populateSongs, it sets no progress and does nothing when no song has been chosen.
     */
    private void setupPager() {
        if (currentSong != null) {
            controls.setVideoUrl(currentSong.url, false);
            controls.setVideoName(currentSong.title);
            ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_display, languageNames);
            languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(languageAdapter);
            // The adapter takes the current song id, which setSortOrder also receives when the
            // song changes.
            pagerAdapter = new FilteredPagerAdapter(getFragmentManager(), songs, currentSong.id, genreNames);
            viewPager.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Writes the current song's progress and duration to the recently watched table. It uses the
     * cast position and duration when a session is connected; otherwise it uses the video view's,
     * skipped when the view reports state -1 or 1. Each call opens and closes its own database
     * handle.
     */
    private void savePlaybackPosition() {
        if (currentSong != null) {
            if (sessionTracker.isCastConnected()) {
                DatabaseHelper helper = new DatabaseHelper(getActivity());
                SQLiteDatabase db = helper.getWritableDatabase();
                RecentlyWatchedDao dao = new RecentlyWatchedDao(db);
                dao.updateProgress(currentSong.id, 4, controls.getCastPosition(), sessionTracker.getCastDuration());
                db.close();
            } else {
                int type = videoView.getCurrentState();
                if (type != -1 && type != 1) {
                    DatabaseHelper helper = new DatabaseHelper(getActivity());
                    SQLiteDatabase db = helper.getWritableDatabase();
                    RecentlyWatchedDao dao = new RecentlyWatchedDao(db);
                    dao.updateProgress(currentSong.id, 4, videoView.getCurrentPosition(), videoView.getDuration());
                    db.close();
                }
            }
        }
    }

    /**
     * Leaves fullscreen and returns true when fullscreen is on; otherwise changes nothing and
     * returns false, so the caller can tell whether the call was consumed.
     */
    public boolean createRetryPolicy() {
        if (fullscreen) {
            onFullscreenRequested();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4456 is the request code passed to CastOptionsDialog in playSong, so this branch handles
        // only that dialog's result, and pendingSong is the song chosen there.
        if (requestCode == 4456 && resultCode == Activity.RESULT_OK) {
            currentSong = pendingSong;
            controls.setProgress(0);
            controls.pauseVideo();
            controls.setVideoUrl(currentSong.url, true);
            controls.setVideoName(currentSong.title);
            imageLoader.displayImage(currentSong.poster, posterImage);
            saveSong(currentSong);
            pagerAdapter.setSortOrder(currentSong.id);
            SongsPagerFragment.broadcastCurrentItemId(getActivity(), currentSong.id);
            // When the extra is missing it defaults to true. A true value loads the song on the
            // connected cast session at the local player's position; false marks casting as
            // playing without loading anything.
            if (data.getBooleanExtra("resultCastVideo", true)) {
                if (sessionTracker.isCastConnected()) {
                    sessionTracker.loadAudio(
                            currentSong.title,
                            currentSong.singer,
                            currentSong.poster,
                            1,
                            "application/x-mpegURL",
                            currentSong.url,
                            videoView.getCurrentPosition()
                    );
                    controls.setProgress(sessionTracker.getCastPosition());
                }
            } else {
                sessionTracker.setCastPlaying(true);
            }
            animatePoster(transitionView);
        }
    }

    @Override
    public void onClick(View v) {
        // snackbar_action is the retry button of every snackbar built here with this as its
        // action, so each one reloads the catalogue.
        switch (v.getId()) {
            case R.id.snackbar_action:
                loadSongs();
                break;

            case R.id.buttonScreenCastingText:
                if (castButton != null) {
                    castButton.performClick();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A running poster animation would otherwise keep targeting a view that is about to be
        // discarded.
        posterView.clearAnimation();
        if (!fullscreen) {
            SongsActivity activity = (SongsActivity) getActivity();
            Player holder = activity.createRetryPolicy();
            boolean wasPlaying = videoView.isPlaying();
            // State is read before the surface is detached below, since detaching changes what the
            // video view reports.
            boolean wasPaused = videoView.getCurrentState() == 1;
            int currentState = videoView.getCurrentState();

            if (wasPlaying) {
                controls.play();
            }
            // The surface is detached from the activity's player so it survives the view teardown;
            // with no such player, the view's own media player is released instead.
            if (holder != null) {
                holder.attachSurface((SurfaceHolder) null);
            } else if (videoView.getMediaPlayer() != null) {
                videoView.getMediaPlayer().release();
            }
            videoView.attachPlayer(null, 0);
            videoView.setVideoViewCallback(null);

            // Page and spinner positions are read before the adapter is cleared and the views are
            // replaced, then restored after setupPager.
            int currentPage = viewPager.getCurrentItem();
            int currentLanguage = languageSpinner.getSelectedItemPosition();
            viewPager.setAdapter(null);
            ViewGroup root = (ViewGroup) getView();
            root.removeAllViews();
            activity.getLayoutInflater().inflate(R.layout.fragment_songs, root);
            // Passing false makes bindViews show currentSong's poster instead of the argument
            // image URL.
            bindViews(root.getChildAt(0), false);

            // A player in state 1 is released rather than reattached to the new video view.
            if (wasPaused) {
                if (holder != null) {
                    holder.release();
                }
            } else if (holder != null) {
                videoView.attachPlayer(holder, currentState);
            }

            recreateControls();
            setupPager();
            viewPager.setCurrentItem(currentPage);
            languageSpinner.setSelection(currentLanguage);

            // Restores the controls mode: cast position and play state when casting, otherwise one
            // of three local states chosen from what the player was doing before the rebuild.
            if (sessionTracker.isCasting()) {
                controls.hideProgressBar();
                controls.switchToCasting();
                if (sessionTracker.isCastConnected()) {
                    controls.setProgress(sessionTracker.getCastPosition());
                    if (!sessionTracker.isCastPlaying()) {
                        controls.setCastingPlayState(false);
                    }
                }
            } else {
                controls.switchToLocal();
                if (wasPaused) {
                    if (activity.isPlaying()) {
                        controls.setVideoUrl(currentSong.url, true);
                        controls.showPausedState(false);
                    }
                    controls.showProgress();
                } else if (wasPlaying) {
                    controls.setCompleted();
                    controls.hideProgressBar();
                    controls.showPausedState(false);
                } else {
                    controls.play();
                    posterImage.setVisibility(View.VISIBLE);
                }
            }
            if (posterAttached) {
                rootLayout.removeView(posterView);
            }
            // bindViews created a new posterView, so the flag is cleared and the next
            // animatePoster adds that new view to the layout.
            posterAttached = false;
            activity.invalidateOptionsMenu();

            if (fullscreen) {
                fullscreen = false;
                onFullscreenRequested();
            }
        } else {
            orientationChanged = savedOrientation != getResources().getConfiguration().orientation;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        if (searchItem != null) {
            //Save the previous query, if performed.
            String prevQuery = "";
            if (searchView != null) {
                prevQuery = searchView.getQuery().toString();
            }
            searchView = (SearchView) searchItem.getActionView();
            searchView.setQueryHint(getString(R.string.search));
            searchView.setOnQueryTextListener(this);
            // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from taking over the screen with a
            // full-screen editor in landscape.
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            if (!prevQuery.isEmpty()) {
                searchView.setQuery(prevQuery, false);
                // Expanding the view and then clearing focus shows the restored query without
                // raising the keyboard.
                searchView.setIconified(false);
                searchView.clearFocus();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews runs with true here so the poster shows the image URL passed in newInstance
        // before any song is loaded.
        View rootView = inflater.inflate(R.layout.fragment_songs, container, false);
        bindViews(rootView, true);
        initControls();
        return rootView;
    }

    @Override
    public void onPause() {
        // Progress is saved before the base class pauses, while the video view still reports its
        // position.
        savePlaybackPosition();
        super.onPause();
        // The progress stored in the host here is read back in onStart when no cast session is
        // connected.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            ((PlayerHost) getActivity()).setCastPosition(controls.getPlaybackProgress());
        }
        controls.pause();
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The pages match the query against lower-cased names, so it is lower-cased here.
        newText = newText.toLowerCase(Locale.getDefault());
        if (pagerAdapter != null) {
            pagerAdapter.setQuery(newText);
        }
        SongsPagerFragment.broadcastSearchQuery(getActivity(), newText);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads only when no catalogue has been parsed yet. On API 21 and later the load is
        // posted as a task delayed by 100 ms instead of being run at once.
        if (songs == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                new Handler().postDelayed(new ReloadRunnable(this), 100);
            } else {
                loadSongs();
            }
        }
        // The URL is set again unless the controls report completion.
        if (currentSong != null && !controls.isCompleted()) {
            controls.setVideoUrl(currentSong.url, true);
        }
        // Paired with unregister in onStop.
        networkReceiver.register();
        if (sessionTracker.isCastConnected()) {
            controls.hideProgressBar();
            controls.switchToCasting();
            controls.setProgress(sessionTracker.getCastPosition());
        } else {
            PlayerHost activity = (PlayerHost) getActivity();
            controls.switchToLocal();
            controls.setProgress(activity.getCastPosition());
            if (activity.isPlaying()) {
                controls.showPausedState(false);
            } else {
                controls.play();
                controls.setOverlayVisible(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        controls.reset();
        networkReceiver.unregister();
    }

    @Override
    public void onFullscreenRequested() {
        View child;
        if (fullscreen) {
            NetworkUtils.unlockOrientation(getActivity());
            for (int i = 0; i < rootLayout.getChildCount(); i++) {
                child = rootLayout.getChildAt(i);
                if (child.getId() != R.id.layoutPlayer
                        && child.getId() != posterView.getId()
                        && child.getId() != R.id.castMiniController) {
                    child.setVisibility(View.VISIBLE);
                }
            }
            viewPager.setVisibility(View.VISIBLE);
            playerLayout.setLayoutParams(savedLayoutParams);
        } else {
            savedOrientation = getResources().getConfiguration().orientation;
            NetworkUtils.lockOrientation(getActivity());
            for (int i = 0; i < rootLayout.getChildCount(); i++) {
                child = rootLayout.getChildAt(i);
                if (child.getId() != R.id.layoutPlayer
                        && child.getId() != R.id.layoutContent) {
                    child.setVisibility(View.GONE);
                }
            }
            viewPager.setVisibility(View.GONE);
            savedLayoutParams = playerLayout.getLayoutParams();
            // The new params are built as LinearLayout params in landscape and RelativeLayout
            // params in portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                playerLayout.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                playerLayout.setLayoutParams(params);
            }
        }
        fullscreen = !fullscreen;
        controls.setFullscreenState(fullscreen);
        // Runs the rebuild deferred while fullscreen; by now fullscreen is false, so
        // onConfigurationChanged takes the full rebuild branch.
        if (orientationChanged) {
            onConfigurationChanged(getResources().getConfiguration());
            orientationChanged = false;
        }
    }

    @Override
    protected void onStatusChanged(int type) {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        loadSongs();
    }

    @Override
    public void onPlayRequested() {
        ((PlayerHost) getActivity()).setCastPlaying(true);
        controls.setOverlayVisible(false);
    }

    @Override
    public void onPlayStarted() {
        ((PlayerHost) getActivity()).setCastPlaying(false);
    }

    /**
     * Builds the fragment with its arguments. The initial song id and seek time are read in
     * onError, with defaults -1 and 0, and the image URL and transition name are read in
     * bindViews.
     */
    public static SongsFragment newInstance(int itemId, int seekTime, String posterUrl, String transitionName) {
        Bundle args = new Bundle();
        args.putInt("argInitialSongId", itemId);
        args.putInt("argSeekTime", seekTime);
        args.putString("argImageUrl", posterUrl);
        args.putString("argTransitionName", transitionName);
        SongsFragment fragment = new SongsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void populateSongs(int position) {
        // Progress is set from the seek time argument passed in by onError.
        if (currentSong != null) {
            controls.setVideoUrl(currentSong.url, true);
            controls.setVideoName(currentSong.title);
            controls.setProgress(position);
        }

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_display, languageNames);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        // currentSong is set by onError before this call whenever the reply held at least one
        // song.
        pagerAdapter = new FilteredPagerAdapter(getFragmentManager(), songs, currentSong.id, genreNames);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onPlaybackFailed() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.error_video_not_found)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void bindViews(View root, boolean newInstance) {
        // Binds all views of a freshly inflated layout; it is called once on creation and again on
        // every rebuild in onConfigurationChanged. The root must be a RelativeLayout because
        // posterView is later added to it.
        rootLayout = (RelativeLayout) root;
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Bundle args = getArguments();
        grayscaleMatrix = new ColorMatrix();
        // Saturation 0 turns the poster grayscale; animatePoster resets it to 0 each time the
        // poster is reused.
        grayscaleMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(grayscaleMatrix);
        posterView = new ImageView(getActivity());
        // posterView gets a generated id so that onFullscreenRequested can tell it apart from the
        // layout's children by id.
        posterView.setId(NetworkUtils.generateId());
        posterView.setColorFilter(filter);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A pivot at the top edge makes scaling grow and shrink from the top.
        posterView.setPivotY(0);
        imageLoader = ImageLoader.getInstance();
        activity.setSupportActionBar((Toolbar) root.findViewById(R.id.toolbar));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        videoView = (VideoView) root.findViewById(R.id.videoView);
        videoView.setVideoWidth(1920);
        videoView.setVideoHeight(1080);
        sessionTracker.addSessionListener(playerListener);
        playerLayout = root.findViewById(R.id.layoutPlayer);
        posterImage = (ImageView) root.findViewById(R.id.viewVideoOverlay);
        if (newInstance) {
            imageLoader.displayImage(args.getString("argImageUrl"), posterImage);
        } else if (currentSong != null) {
            imageLoader.displayImage(currentSong.poster, posterImage);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            posterImage.setTransitionName(args.getString("argTransitionName"));
        }
        languageSpinner = (Spinner) root.findViewById(R.id.spinnerLanguage);
        languageSpinner.setOnItemSelectedListener(new FilterSelectionListener(this));
        viewPager = (ViewPager) root.findViewById(R.id.viewPagerSongs);
        Configuration configuration = activity.getResources().getConfiguration();
        // In landscape the pager takes a share of the screen width that depends on the smallest
        // width. For a 1280 px wide screen: below 600 dp it gets 1280 / 2 = 640, from 600 to 719
        // dp 1280 / 2.5 = 512, and from 720 dp up 1280 / 3 = 426 (integer division).
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (configuration.smallestScreenWidthDp < 600) {
                ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                layoutParams.width = NetworkUtils.getScreenWidth(activity) / 2;
                viewPager.setLayoutParams(layoutParams);
            } else if (configuration.smallestScreenWidthDp < 720) {
                ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                layoutParams.width = (int) (NetworkUtils.getScreenWidth(activity) / 2.5);
                viewPager.setLayoutParams(layoutParams);
            } else {
                ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                layoutParams.width = NetworkUtils.getScreenWidth(activity) / 3;
                viewPager.setLayoutParams(layoutParams);
            }
        }
        arrowLeft = root.findViewById(R.id.imageViewLeftArrow);
        arrowRight = root.findViewById(R.id.imageViewRightArrow);
        tabLayout = (CustomTabLayout) root.findViewById(R.id.tabLayoutGenre);
        tabLayout.setListener(new TabVisibilityListener2(this));
        // The returned view is what onClick triggers when the text label next to the cast button
        // is tapped.
        castButton = sessionTracker.attachCastButton(activity, root.findViewById(R.id.buttonScreenCasting));
        root.findViewById(R.id.buttonScreenCastingText).setOnClickListener(this);
        setHasOptionsMenu(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // The enter transition waits until the poster and its transition name are in place.
            activity.startPostponedEnterTransition();
        }
    }

    /**
     * While casting, the song is parked in pendingSong and a cast options dialog is shown; the
     * switch then happens in onActivityResult. Otherwise the old song's progress is saved first,
     * then the new song is loaded from position 0, recorded, moved to the front of the pager order
     * and announced to the pages.
     */
    public void playSong(Song song, View view) {
        AnalyticsEvents.logWatchSong(getActivity(), song.title, song.language, song.genre);
        if (sessionTracker.isCasting()) {
            pendingSong = song;
            transitionView = view;
            CastOptionsDialog
                    .newInstance(0, this, 4456)
                    .show(getFragmentManager(), "Cast Options");
            ((SongsActivity) getActivity()).setTransitioning(false);
        } else {
            savePlaybackPosition();
            currentSong = song;
            controls.setProgress(0);
            controls.pauseVideo();
            controls.setVideoUrl(currentSong.url, true);
            controls.setVideoName(currentSong.title);
            imageLoader.displayImage(currentSong.poster, posterImage);
            saveSong(currentSong);
            pagerAdapter.setSortOrder(currentSong.id);
            SongsPagerFragment.broadcastCurrentItemId(getActivity(), currentSong.id);
            animatePoster(view);
        }
    }

    private void animatePoster(View view) {
        // The poster starts at the tapped view's screen position. X uses the absolute screen X,
        // while Y is made relative to the root by subtracting the root's screen Y; for example, a
        // view at y 900 in a root at y 200 starts at 700.
        int[] posterLocation = new int[2];
        int[] rootLocation = new int[2];
        view.getLocationOnScreen(posterLocation);
        rootLayout.getLocationOnScreen(rootLocation);
        posterView.setVisibility(View.VISIBLE);
        if (!posterAttached) {
            // The first use sizes the poster to the tapped view's measured size; later uses keep
            // that size and only reset scale and color.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getMeasuredWidth(), view.getMeasuredHeight());
            rootLayout.addView(posterView, params);
            posterAttached = true;
        } else {
            posterView.setScaleX(1);
            posterView.setScaleY(1);
            grayscaleMatrix.setSaturation(0);
            posterView.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
        }
        posterView.setTranslationX(posterLocation[0]);
        posterView.setTranslationY(posterLocation[1] - rootLocation[1]);
        imageLoader.displayImage(currentSong.poster, posterView);
        // The follow-up task is posted to the view so it runs after the new position and image
        // have been applied, and it receives the root location computed here.
        posterView.post(new TransitionRunnable2(this, rootLocation));
    }

    @Override
    protected void onRetry(long tag) {
        loadSongs();
    }

    @Override
    public void onVideoPrepared() {
        SongsActivity activity = (SongsActivity) getActivity();
        if (activity != null) {
            DatabaseHelper helper = new DatabaseHelper(activity);
            SQLiteDatabase database = helper.getWritableDatabase();
            RecentlyWatchedDao dao = new RecentlyWatchedDao(database);
            dao.updateDuration(currentSong.id, 4, videoView.getDuration());
            database.close();
            activity.setPlayer(videoView.getMediaPlayer());
            if (activity.isPlaying()) {
                controls.setOverlayVisible(false);
                resumeAfterCast = true;
                restorePlayer();
            }
        }
    }

    @Override
    public void onVideoCompleted() {
        //NO-OP
    }

    @Override
    public void onError(long tag, String response) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        try {
            JSONObject rootObject = new JSONObject(response);
            if (rootObject.getInt("state") == 1) {
                genreNames = new ArrayList<>();
                languageNames = new ArrayList<>();
                songs = new ArrayList<>();
                int initialItem = getArguments().getInt("argInitialSongId", -1);
                int seekTime = getArguments().getInt("argSeekTime", 0);
                // With no initial song id in the arguments, the latest type 4 item in the recently
                // watched table is used, if any.
                if (initialItem == -1) {
                    DatabaseHelper helper = new DatabaseHelper(getActivity());
                    SQLiteDatabase database = helper.getWritableDatabase();
                    RecentlyWatchedDao dao = new RecentlyWatchedDao(database);
                    EpisodeItem latestItem = dao.getLatestItem(4);
                    database.close();
                    if (latestItem != null) {
                        initialItem = latestItem.itemId;
                    }
                }
                genreNames.add(getString(R.string.all));
                languageNames.add(getString(R.string.select_language));

                // Language ids map to names so that each song's lang_id can be resolved; an id
                // missing from the map yields a null language.
                SparseArray<String> langIdMap = new SparseArray<>();
                JSONArray languages = rootObject.getJSONObject("data").getJSONObject("lang")
                        .getJSONObject("data").getJSONArray("cats");
                for (int i = 0; i < languages.length(); i++) {
                    JSONObject object = languages.getJSONObject(i);
                    langIdMap.append(object.getInt("cat_id"), object.getString("name"));
                    languageNames.add(object.getString("name"));
                }
                JSONArray genres = rootObject.getJSONObject("data").getJSONArray("cats");
                for (int i = 0; i < genres.length(); i++) {
                    JSONObject genre = genres.getJSONObject(i);
                    JSONArray categories = genre.getJSONArray("song");
                    for (int j = 0; j < categories.length(); j++) {
                        JSONObject obj = categories.getJSONObject(j);
                        Song song = new Song(
                                obj.getInt("cat_id"),
                                obj.getString("title"),
                                obj.getString("singer"),
                                obj.getString("description"),
                                langIdMap.get(obj.getInt("lang_id")),
                                genre.getString("name"),
                                obj.getString("song_poster"),
                                obj.getString("song_url")
                        );
                        songs.add(song);
                        // The first song parsed is the fallback; a later song whose id
                        // matches initialItem replaces it, so with duplicate ids the last match
                        // wins.
                        if (songs.size() == 1 || initialItem == song.id) {
                            currentSong = song;
                        }
                    }
                    genreNames.add(genre.getString("name"));
                }
                //Load song data into cast if a session is available.
                if (sessionTracker.isCastConnected()) {
                    // The seek argument is scaled as thousandths of the cast duration. For
                    // example, a seek time of 250 with a duration of 200000 loads at 200000 * 0.25
                    // = 50000.
                    sessionTracker.loadAudio(
                            currentSong.title,
                            currentSong.singer,
                            currentSong.poster,
                            1,
                            "application/x-mpegURL",
                            currentSong.url,
                            (long) (sessionTracker.getCastDuration() * (seekTime / 1000.0))
                    );
                    controls.setProgress(sessionTracker.getCastPosition());
                } else {
                    controls.showPausedState(true);
                }
                saveSong(currentSong);
                populateSongs(seekTime);
            } else {
                // When handleApiError returns true the loading dialog is shown again and no error
                // snackbar appears.
                if (handleApiError(rootObject, tag)) {
                    loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.loading), getString(R.string.please_wait));
                    return;
                }
                try {
                    AnalyticsEvents.logError(getActivity(), getClass().getName(), "StatusNotTrue", response);
                } catch (Exception e) {
                    // Logging failures are ignored.
                }
                SnackbarHelper.makeSnackbar(getView(), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, this).show();
            }
        } catch (JSONException e) {
            try {
                AnalyticsEvents.logError(getActivity(), getClass().getName(), "JsonError", response);
            } catch (Exception e2) {
                // Logging failures are ignored.
            }
            SnackbarHelper.makeSnackbar(getView(), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, this).show();
        }
    }

    /**
     * Adds the song to the recently watched table the first time it is seen (lookup returns -1)
     * and otherwise only refreshes its watch time, so each song id keeps one row under type 4.
     */
    private void saveSong(Song selectedSong) {
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        SQLiteDatabase database = helper.getWritableDatabase();
        RecentlyWatchedDao dao = new RecentlyWatchedDao(database);
        if (dao.findItemId(selectedSong.id, 4) == -1L) {
            dao.addTypeFour(selectedSong);
        } else {
            dao.updateWatchTime(selectedSong.id, 4);
        }
        database.close();
    }

    @Override
    public void onResponse(long tag, VolleyError error) {
        try {
            AnalyticsEvents.logError(getActivity(), getClass().getName(), "ResponseError", error.getMessage());
        } catch (Exception e) {
            //Ignore.
        }
        // The dialog may already have been dismissed by another load's callback.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        SnackbarHelper.makeSnackbar(getView(), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, this).show();
    }

    @Override
    protected void onStreamResolved(DownloadItem item) {
        //NO-OP
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onRetryRequested() {
        //NO-OP
    }

    /**
     * Contract the host activity must fulfil. The fragment casts getActivity to it in onPause,
     * onStart, onPlayRequested and onPlayStarted, and stores the playback progress there across
     * pause and start.
     */
    public interface PlayerHost {
        void setCastPosition(int position);

        int getCastPosition();

        void setCastPlaying(boolean isPlaying);

        boolean isPlaying();
    }
}
