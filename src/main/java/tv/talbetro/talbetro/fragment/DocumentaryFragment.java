/*
 * Fragment that plays one documentary in an embedded player above a genre-tabbed,
 * language-filterable pager of documentaries, with playback either local or on a cast session.
 * onCreateView builds the views and controls, onStart triggers loadData, and the parsed server
 * reply fills languageNames, genreTitles and documentaries, chooses currentDocumentary and binds
 * the player and pager. Picking an item goes through playDocumentary, which switches directly or,
 * when casting is available, stores a pending choice until the cast-options dialog answers in
 * onActivityResult. Orientation changes re-inflate the whole layout and rebind every view field,
 * so any code holding an old view reference must be refreshed after setupViews. Watch progress and
 * history go into RecentlyWatchedDao rows under type code 3.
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
import android.support.v4.app.FragmentActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.DocumentaryActivity;
import tv.talbetro.talbetro.adapter.SectionPagerAdapter;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.RecentlyWatchedDao;
import tv.talbetro.talbetro.dialog.CastOptionsDialog;
import tv.talbetro.talbetro.model.Documentary;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.EpisodeItem;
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

public class DocumentaryFragment extends BasePlayerFragment implements PlayerControls.ControlsListener, View.OnClickListener, RequestHandler.ErrorListener,
        RequestHandler.ResponseListener, SearchView.OnQueryTextListener {

    /**
     * Request code for the cast-options dialog, matched in onActivityResult to tell its result
     * apart from others.
     */
    private static final int REQUEST_CAST_OPTIONS = 4456;
    private static final String ARG_SEEK_TIME = "argSeekTime";
    private static final String ARG_INITIAL_DOCUMENTARY_ID = "argInitialDocumentaryId";
    private static final String ARG_IMAGE_URL = "argImageUrl";
    private static final String ARG_TRANSITION_NAME = "argTransitionName";

    ImageView transitionImage;
    /**
     * Set when the orientation changes while fullscreen, so the layout rebuild skipped then is run
     * once fullscreen is left.
     */
    private boolean orientationChanged;
    private boolean fullscreen;
    /**
     * Orientation recorded on entering fullscreen, compared against later configurations to detect
     * a rotation during fullscreen.
     */
    private int lastOrientation;
    /**
     * Player layout params from before fullscreen, put back when fullscreen is left.
     */
    private ViewGroup.LayoutParams savedLayoutParams;
    private View playerLayout;
    private NetworkReceiver networkReceiver;
    private RelativeLayout rootLayout;
    /**
     * Whether transitionImage is currently a child of rootLayout, so startTransition adds it only
     * once per inflated layout.
     */
    private boolean overlayAdded;
    private ImageLoader imageLoader;
    private View pendingAnchor;
    boolean resumePlayback;
    boolean playbackPending;
    View leftArrow;
    View rightArrow;

    /**
     * Documentary chosen while casting was available, held together with pendingAnchor until the
     * cast-options dialog returns.
     */
    private Documentary pendingDocumentary;

    Spinner languageSpinner;
    VideoView videoView;
    PlayerControls playerControls;
    private ImageView posterView;

    private ArrayList<String> languageNames;
    private ArrayList<String> genreTitles;
    private ArrayList<Documentary> documentaries;

    Documentary currentDocumentary;
    SectionPagerAdapter pagerAdapter;

    private SearchView searchView;
    private CustomTabLayout genreTabs;
    private ViewPager documentaryPager;

    /**
     * Saturation-zero matrix backing the grayscale filter on transitionImage; startTransition sets
     * saturation back to 0 before re-applying it.
     */
    ColorMatrix grayscaleMatrix;
    private ProgressDialog loadingDialog;
    private Snackbar snackbar;

    private View castButton;
    /**
     * Session listener handed to sessionTracker in setupViews, which runs again after each
     * rebuild.
     */
    private CastManager.CastSessionListener castCallback = new PlayerEventListener(this);

    public DocumentaryFragment() {
        super(8);
    }

    /**
     * Leaves fullscreen when it is active and returns true; returns false and changes nothing
     * otherwise, so the caller learns whether fullscreen had to be left.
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
        // Runs only for the cast-options dialog with an OK result; the pending documentary becomes
        // current and the pager and its pages are told the new id.
        if (requestCode == REQUEST_CAST_OPTIONS && resultCode == Activity.RESULT_OK) {
            currentDocumentary = pendingDocumentary;
            pagerAdapter.setSectionId(currentDocumentary.id);
            DocumentaryPagerFragment.sendCurrentItemId(getActivity(), currentDocumentary.id);

            // The extra defaults to true, so a result without it counts as a choice to cast.
            if (data.getBooleanExtra("resultCastVideo", true)) {
                if (sessionTracker.isConnected()) {
                    // Loads the stream on the receiver from position 0 with the HLS mime type,
                    // then shows the remote stream position on the controls.
                    sessionTracker.loadMedia(1, currentDocumentary.title, currentDocumentary.description, null, currentDocumentary.posterUrl,
                            1, "application/x-mpegURL", currentDocumentary.videoUrl, 0);

                    playerControls.formatTime(sessionTracker.getStreamPosition());
                }
            } else {
                // Local playback repeats the same setup as the non-cast path of playDocumentary:
                // poster, reset progress, new URL and title, history row.
                sessionTracker.setPlayLocally(true);

                imageLoader.displayImage(currentDocumentary.posterUrl, posterView);
                playerControls.setProgress(0);
                playerControls.reset();
                playerControls.setVideoUrl(currentDocumentary.videoUrl, true);
                playerControls.setVideoName(currentDocumentary.title);
                toggleFavorite(currentDocumentary);
            }

            // Both branches end with the poster animation from the tapped item.
            startTransition(pendingAnchor);
        }
    }

    @Override
    public void onClick(View v) {
        // The snackbar action button and the casting text label both route here; the snackbar
        // action retries loading.
        switch (v.getId()) {
            case R.id.snackbar_action:
                loadData();
                break;

            case R.id.buttonScreenCastingText:
                if (castButton != null) {
                    // The text label forwards its tap to the real cast button built by
                    // sessionTracker, which may be null.
                    castButton.performClick();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stops any running poster animation before its view is discarded by the rebuild below.
        transitionImage.clearAnimation();

        // Outside fullscreen the layout is rebuilt for the new orientation; in fullscreen only the
        // rotation is noted and the rebuild waits for onFullscreenRequested.
        if (!fullscreen) {
            DocumentaryActivity activity = (DocumentaryActivity) getActivity();
            Player player = activity.createRetryPolicy();

            // Both flags are read before the views are torn down, since the video view is replaced
            // by the rebuild.
            boolean isCasting = videoView.isPlaying();
            boolean isPlaying = videoView.getCurrentState() == 1;

            int currentState = videoView.getCurrentState();

            if (isCasting) {
                playerControls.play();
            }

            // The activity's player loses its surface but is kept for reattachment; without one,
            // the view's own media player is released instead.
            if (player != null) {
                player.attachSurface((SurfaceHolder) null);
            } else if (videoView.getMediaPlayer() != null) {
                videoView.getMediaPlayer().release();
            }

            videoView.attachPlayer(null, 0);
            videoView.setVideoViewCallback(null);

            // Pager tab and spinner position are saved first, because clearing the adapter and
            // re-inflating would lose them.
            int tabId = documentaryPager.getCurrentItem();
            int categoryId = languageSpinner.getSelectedItemPosition();

            documentaryPager.setAdapter(null);

            // fetch layout based on new orientation
            ViewGroup rootView = (ViewGroup) getView();
            // Removes the old layout and inflates the orientation-specific one into the same root,
            // so getChildAt(0) below is the new root layout.
            rootView.removeAllViews();

            LayoutInflater layoutInflater = activity.getLayoutInflater();
            layoutInflater.inflate(R.layout.fragment_documentary, rootView);

            // Passing false shows the current documentary's poster instead of the launch image
            // from the arguments.
            setupViews(rootView.getChildAt(0), false);

            // In state 1 the kept player is released; in any other state it is attached to the new
            // video view with the saved state.
            if (isPlaying) {
                if (player != null) {
                    player.release();
                }
            } else if (player != null) {
                videoView.attachPlayer(player, currentState);
            }

            // Controls are rebuilt on the new player layout carrying over the displayed progress,
            // then the spinner and pager adapters are recreated before the saved selections are
            // restored.
            recreatePlayerControls();
            bindDocumentaryUi();

            documentaryPager.setCurrentItem(tabId);
            languageSpinner.setSelection(categoryId);

            // A connected cast session shows casting controls and the remote position, marking
            // them paused if the receiver is not playing.
            if (sessionTracker.isConnected()) {
                playerControls.hideProgressBar();
                playerControls.switchToCasting();

                if (sessionTracker.isMediaLoaded()) {
                    playerControls.formatTime(sessionTracker.getStreamPosition());

                    if (!sessionTracker.isRemotePlaying()) {
                        playerControls.setCastingPlayState(false);
                    }
                }
            } else {
                playerControls.switchToLocal();

                // Locally, the control state is chosen from the two flags captured before the
                // rebuild and from whether the activity reports playback.
                if (isPlaying) {
                    if (activity.isPlaying()) {
                        playerControls.setVideoUrl(currentDocumentary.videoUrl, true);
                        playerControls.showPausedState(false);
                    }

                    playerControls.showProgress();
                } else if (isCasting) {
                    playerControls.setCompleted();
                    playerControls.hideProgressBar();
                    playerControls.showPausedState(false);
                } else {
                    playerControls.play();
                    posterView.setVisibility(View.VISIBLE);
                }
            }

            if (overlayAdded) {
                rootLayout.removeView(transitionImage);
            }

            // The overlay flag is cleared because transitionImage was recreated by setupViews, so
            // the next transition adds the new image to the new root.
            overlayAdded = false;
            // Rebuilds the options menu, whose search view keeps its query through
            // onCreateOptionsMenu.
            activity.invalidateOptionsMenu();

            if (fullscreen) {
                fullscreen = false;
                onFullscreenRequested();
            }
        } else {
            // Records whether the current orientation differs from the one saved when fullscreen
            // was entered.
            int currentOrientation = getResources().getConfiguration().orientation;
            orientationChanged = lastOrientation != currentOrientation;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem itemSearch = menu.findItem(R.id.app_bar_search);

        if (itemSearch != null) {
            // The previous search view's query is read before it is replaced, so a menu rebuild
            // after rotation keeps the typed text.
            String currentText = "";

            if (searchView != null) {
                currentText = searchView.getQuery().toString();
            }

            searchView = (SearchView) itemSearch.getActionView();
            searchView.setQueryHint(getString(R.string.search));
            searchView.setOnQueryTextListener(this);

            int options = searchView.getImeOptions();
            // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen extract
            // editor over the layout in landscape.
            searchView.setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            // Restores the text without submitting it, expands the view, and drops focus so the
            // keyboard does not open by itself.
            if (!currentText.isEmpty()) {
                searchView.setQuery(currentText, false);
                searchView.setIconified(false);
                searchView.clearFocus();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated detached from the container, then wired with animate true so the poster uses
        // the launch image URL from the arguments.
        View view = inflater.inflate(R.layout.fragment_documentary, container, false);

        setupViews(view, true);
        initPlayerControls();

        return view;
    }

    @Override
    public void onPause() {
        // Progress is saved before the base class pauses, while the video view still reports its
        // position and state.
        savePlaybackProgress();

        super.onPause();

        // With a network, the controls' playback progress is handed to the activity before the
        // player is paused.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            ((PlaybackHost) getActivity()).setSystemUiFlags(playerControls.getPlaybackProgress());
        }

        playerControls.pause();

        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters the current pager adapter and broadcasts the same query to the pager's page
        // fragments; returning true marks the change as handled.
        if (pagerAdapter != null) {
            pagerAdapter.setFilterText(query);
        }
        DocumentaryPagerFragment.sendSearchQuery(getActivity(), query);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false;
    }

    @Override
    public void onRetryRequested() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The catalogue is fetched only while nothing has been loaded yet; on Lollipop and later
        // the work goes through RefreshRunnable2 posted 100 ms later, otherwise loadData runs at
        // once.
        if (documentaries == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                new Handler().postDelayed(new RefreshRunnable2(this), 100);
            } else {
                loadData();
            }
        }

        // Re-supplies the video URL on return unless the controls report the video as completed.
        if (currentDocumentary != null && !playerControls.isCompleted()) {
            playerControls.setVideoUrl(currentDocumentary.videoUrl, true);
        }

        // Registered here and unregistered in onStop, keeping the receiver balanced across start
        // and stop.
        networkReceiver.register();

        // When the cast session already has media, the controls show casting with the remote
        // position; otherwise they show the seek position and play state reported by the activity.
        if (sessionTracker.isMediaLoaded()) {
            playerControls.hideProgressBar();
            playerControls.switchToCasting();
            playerControls.formatTime(sessionTracker.getStreamPosition());
        } else {
            playerControls.switchToLocal();
            PlaybackHost activity = (PlaybackHost) getActivity();
            playerControls.setProgress(activity.getSeekPosition());

            if (activity.isPlaying()) {
                playerControls.showPausedState(false);
            } else {
                playerControls.play();
                playerControls.setOverlayVisible(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Resets the controls and stops network callbacks until the next onStart.
        playerControls.reset();
        networkReceiver.unregister();
    }

    @Override
    public void onFullscreenRequested() {
        // Leaving fullscreen shows every root child except the player, transitionImage and the
        // cast mini controller, then restores the saved player layout params.
        if (fullscreen) {
            NetworkUtils.exitFullscreen(getActivity());

            for (int index = 0; index < rootLayout.getChildCount(); index++) {
                View childView = rootLayout.getChildAt(index);

                if (childView.getId() != R.id.layoutPlayer &&
                        childView.getId() != transitionImage.getId() &&
                        childView.getId() != R.id.castMiniController) {
                    childView.setVisibility(View.VISIBLE);
                }
            }

            documentaryPager.setVisibility(View.VISIBLE);
            playerLayout.setLayoutParams(savedLayoutParams);
        } else {
            // Entering fullscreen records the orientation, hides every root child except the
            // player and content layouts, and saves the player's layout params for later restore.
            lastOrientation = getResources().getConfiguration().orientation;
            NetworkUtils.enterFullscreen(getActivity());

            for (int index = 0; index < rootLayout.getChildCount(); index++) {
                View childView = rootLayout.getChildAt(index);

                if (childView.getId() != R.id.layoutPlayer &&
                        childView.getId() != R.id.layoutContent) {
                    childView.setVisibility(View.GONE);
                }
            }

            documentaryPager.setVisibility(View.GONE);
            savedLayoutParams = playerLayout.getLayoutParams();

            // Orientation 2 is landscape; the new params are LinearLayout in landscape and
            // RelativeLayout otherwise, and each type has to match the player's parent in that
            // layout or layout fails.
            if (getResources().getConfiguration().orientation == 2) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                playerLayout.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                playerLayout.setLayoutParams(layoutParams);
            }
        }

        // The flag flips only after the views change, so both branches above test the state being
        // left.
        fullscreen = !fullscreen;
        playerControls.setFullscreenState(fullscreen);

        // Runs the layout rebuild that onConfigurationChanged deferred while fullscreen;
        // fullscreen is already false here, so the rebuild path is taken.
        if (orientationChanged) {
            onConfigurationChanged(getResources().getConfiguration());
            orientationChanged = false;
        }
    }

    @Override
    protected void onStatusChanged(int status) {
        // Called by the base class with a new status; any offline snackbar is dismissed before
        // reloading.
        if (snackbar != null) {
            snackbar.dismiss();
        }

        loadData();
    }

    @Override
    public void onPlayRequested() {
        ((PlaybackHost) getActivity()).setCastingMode(true);
        // Hides the overlay as playback is requested, and hides the progress bar when the video
        // view is already in state 3.
        playerControls.setOverlayVisible(false);

        if (videoView.getCurrentState() == 3) {
            playerControls.hideProgressBar();
        }
    }

    @Override
    public void onPlayStarted() {
        ((PlaybackHost) getActivity()).setCastingMode(false);
    }

    @Override
    public void onVideoCompleted() {
        posterView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the fragment with the documentary to open, its seek time, and the image URL and
     * transition name used for the shared-element poster.
     */
    public static DocumentaryFragment newInstance(int sectionId, int seekTime, String imageUrl, String transitionName) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_INITIAL_DOCUMENTARY_ID, sectionId);
        arguments.putInt(ARG_SEEK_TIME, seekTime);
        arguments.putString(ARG_IMAGE_URL, imageUrl);
        arguments.putString(ARG_TRANSITION_NAME, transitionName);

        DocumentaryFragment fragment = new DocumentaryFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onPlaybackFailed() {
        FragmentActivity activity = getActivity();

        // The activity is checked because a playback failure can arrive after the fragment has
        // been detached.
        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.error_video_not_found)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void initPlayerControls() {
        // The network receiver is bound to this controls object, so replacing the controls also
        // needs a new receiver.
        playerControls = new PlayerControls(playerLayout, true, false, this);
        networkReceiver = new NetworkReceiver(getActivity(), playerControls);
    }

    private void recreatePlayerControls() {
        // Displayed progress is read from the old controls before they are replaced, so the new
        // controls start at the same point.
        int currentProgress = playerControls.getDisplayProgress();
        playerControls = new PlayerControls(playerLayout, true, false, this);
        playerControls.setProgress(currentProgress);

        // The new receiver is registered only if the old one was, keeping the unregister in onStop
        // balanced.
        if (networkReceiver.isRegistered()) {
            networkReceiver.unregister();
            networkReceiver = new NetworkReceiver(getActivity(), playerControls);
            networkReceiver.register();
        } else {
            networkReceiver = new NetworkReceiver(getActivity(), playerControls);
        }
    }

    private void bindDocumentaryUi() {
        // Does nothing until a documentary is selected; unlike applyDocumentary it passes false to
        // setVideoUrl, sets no progress, and explicitly notifies the new pager adapter.
        if (currentDocumentary != null) {
            playerControls.setVideoUrl(currentDocumentary.videoUrl, false);
            playerControls.setVideoName(currentDocumentary.title);

            ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_display, languageNames);
            languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(languageAdapter);

            pagerAdapter = new SectionPagerAdapter(getFragmentManager(), documentaries, currentDocumentary.id, genreTitles);

            documentaryPager.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
            genreTabs.setupWithViewPager(documentaryPager);
        }
    }

    private void setupViews(View rootView, boolean animate) {
        // The given view must be the RelativeLayout root of the documentary layout; every view
        // field is rebound to it on each call.
        rootLayout = (RelativeLayout) rootView;
        Bundle arguments = getArguments();
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        grayscaleMatrix = new ColorMatrix();
        grayscaleMatrix.setSaturation(0);

        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(grayscaleMatrix);
        // A fresh overlay image gets a generated id so onFullscreenRequested can match it by id;
        // pivot Y 0 keeps scaling anchored at its top edge.
        transitionImage = new ImageView(getActivity());
        transitionImage.setId(NetworkUtils.generateViewId());
        transitionImage.setColorFilter(colorFilter);
        transitionImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        transitionImage.setPivotY(0);

        imageLoader = ImageLoader.getInstance();

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sessionTracker.addSessionListener(castCallback);

        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        // Declares a 1920 by 1080 video size to the view.
        videoView.setVideoWidth(1920);
        videoView.setVideoHeight(1080);

        playerLayout = rootView.findViewById(R.id.layoutPlayer);
        posterView = (ImageView) rootView.findViewById(R.id.viewVideoOverlay);

        // On first creation the poster is the image passed in the arguments; after a rebuild it is
        // the current documentary's poster when one exists.
        if (animate) {
            imageLoader.displayImage(arguments.getString(ARG_IMAGE_URL), posterView);
        } else if (currentDocumentary != null) {
            imageLoader.displayImage(currentDocumentary.posterUrl, posterView);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Takes the transition name from the arguments so the shared-element enter transition
            // can find the poster.
            posterView.setTransitionName(arguments.getString(ARG_TRANSITION_NAME));
        }

        languageSpinner = (Spinner) rootView.findViewById(R.id.spinnerLanguage);
        languageSpinner.setOnItemSelectedListener(new CategoryItemSelectedListener(this));
        documentaryPager = (ViewPager) rootView.findViewById(R.id.viewPagerDocumentaries);

        Configuration config = activity.getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Pager width follows the screen width, for example 1920 px gives 960 on phones, 768
            // on small tablets (divide by 2.5) and 640 on large tablets.
            if (config.smallestScreenWidthDp < 600) {
                // phones on landscape
                ViewGroup.LayoutParams layoutParams = documentaryPager.getLayoutParams();
                layoutParams.width = NetworkUtils.getScreenWidth(activity) / 2;
                documentaryPager.setLayoutParams(layoutParams);
            } else if (config.smallestScreenWidthDp < 720) {
                // small tablets landscape
                ViewGroup.LayoutParams layoutParams = documentaryPager.getLayoutParams();
                layoutParams.width = (int) (NetworkUtils.getScreenWidth(activity) / 2.5);
                documentaryPager.setLayoutParams(layoutParams);
            } else {
                // large tablets landscape
                ViewGroup.LayoutParams layoutParams = documentaryPager.getLayoutParams();
                layoutParams.width = NetworkUtils.getScreenWidth(activity) / 3;
                documentaryPager.setLayoutParams(layoutParams);
            }
        }

        leftArrow = rootView.findViewById(R.id.imageViewLeftArrow);
        rightArrow = rootView.findViewById(R.id.imageViewRightArrow);

        genreTabs = (CustomTabLayout) rootView.findViewById(R.id.tabLayoutGenre);
        genreTabs.setListener(new TabVisibilityListener(this));

        // The cast button is built by sessionTracker around the layout's placeholder and kept so
        // the text label can forward taps to it.
        castButton = sessionTracker.setupCastButton(activity, rootView.findViewById(R.id.buttonScreenCasting));

        View castButtonText = rootView.findViewById(R.id.buttonScreenCastingText);
        castButtonText.setOnClickListener(this);

        // Enables the search menu, after which onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Resumes the activity's postponed enter transition now that the poster view and its
            // transition name exist.
            activity.startPostponedEnterTransition();
        }
    }

    public void playDocumentary(Documentary documentary, View anchor) {
        // Every selection is logged to analytics, whichever path follows.
        AnalyticsEvents.logWatchDocumentary(getActivity(), documentary.title, documentary.language, documentary.genre);

        // Without cast available the switch happens at once; the previous documentary's progress
        // is saved before currentDocumentary is replaced.
        if (!sessionTracker.isCastAvailable()) {
            savePlaybackProgress();

            currentDocumentary = documentary;

            imageLoader.displayImage(currentDocumentary.posterUrl, posterView);
            playerControls.setProgress(0);
            playerControls.reset();
            playerControls.setVideoUrl(currentDocumentary.videoUrl, true);
            playerControls.setVideoName(currentDocumentary.title);
            toggleFavorite(currentDocumentary);

            // Points the pager adapter at the new id and broadcasts it to the page fragments
            // before the poster animation starts.
            pagerAdapter.setSectionId(currentDocumentary.id);
            DocumentaryPagerFragment.sendCurrentItemId(getActivity(), currentDocumentary.id);

            startTransition(anchor);
        } else {
            // With cast available the choice waits for the dialog, whose result comes back to
            // onActivityResult under REQUEST_CAST_OPTIONS.
            pendingDocumentary = documentary;
            pendingAnchor = anchor;

            CastOptionsDialog.newInstance(0, this, REQUEST_CAST_OPTIONS).show(getFragmentManager(), "Cast Options");

            ((DocumentaryActivity) getActivity()).setClickHandled(false);
        }
    }

    private void startTransition(View anchor) {
        // Screen coordinates of the anchor and root position the overlay image over the tapped
        // item.
        int rootCoordinates[] = new int[2];
        int anchorCoordinates[] = new int[2];
        anchor.getLocationOnScreen(anchorCoordinates);
        rootLayout.getLocationOnScreen(rootCoordinates);

        transitionImage.setVisibility(View.VISIBLE);

        // The first run adds the overlay at the anchor's measured size; later runs reset scale to
        // 1 and re-apply the grayscale filter.
        if (!overlayAdded) {
            RelativeLayout.LayoutParams originLayoutParams = new RelativeLayout.LayoutParams(
                    anchor.getMeasuredWidth(), anchor.getMeasuredHeight()
            );
            rootLayout.addView(transitionImage, originLayoutParams);
            overlayAdded = true;
        } else {
            transitionImage.setScaleX(1);
            transitionImage.setScaleY(1);
            grayscaleMatrix.setSaturation(0);
            transitionImage.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
        }

        // move view into the correct location
        transitionImage.setTranslationX(anchorCoordinates[0]);
        // Y is made relative to the root, for example anchor at 900 and root at 75 gives 825; X
        // uses the anchor's screen X unchanged.
        transitionImage.setTranslationY(anchorCoordinates[1] - rootCoordinates[1]);
        imageLoader.displayImage(currentDocumentary.posterUrl, transitionImage);
        // Posting runs TransitionRunnable after the overlay has been laid out, passing the root's
        // screen coordinates.
        transitionImage.post(new TransitionRunnable(this, rootCoordinates));
    }

    @Override
    protected void onRetry(long initialRequestTime) {
        loadData();
    }

    @Override
    protected void onStreamResolved(DownloadItem item) {
    }

    @Override
    public void onVideoPrepared() {
        // The activity may be gone when preparation finishes, so everything below is skipped then.
        DocumentaryActivity activity = (DocumentaryActivity) getActivity();

        if (activity != null) {
            DatabaseHelper databaseHelper = new DatabaseHelper(activity);
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            RecentlyWatchedDao recentsDao = new RecentlyWatchedDao(database);
            // Stores the prepared video's duration in the history row of the current documentary.
            recentsDao.updateDuration(currentDocumentary.id, 3, videoView.getDuration());
            database.close();

            // The activity keeps this media player, so onConfigurationChanged can reattach it to
            // the rebuilt video view.
            activity.setPlayer(videoView.getMediaPlayer());

            // If the activity reports playback, the overlay is hidden and restorePlayback runs
            // with resumePlayback set.
            if (activity.isPlaying()) {
                playerControls.setOverlayVisible(false);
                resumePlayback = true;
                restorePlayback();
            }
        }
    }

    final void loadData() {
        FragmentActivity activity = getActivity();

        // With a network, any connectivity watch is stopped and the documentary request is queued;
        // the reply arrives in onError or onResponse below.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            stopConnectivityWatch();
            enqueueRequest(RequestGenerator.getDocumentary(activity, this, this).getRequest());

            // A loading dialog is created only when none is showing, so repeated loads do not
            // stack dialogs.
            if (loadingDialog == null) {
                loadingDialog = ProgressDialog.show(activity, this.getString(R.string.loading), this.getString(R.string.please_wait));
            }
        } else {
            // Offline, a connectivity watch starts and an indefinite snackbar offers retry, whose
            // tap reaches onClick and calls loadData again.
            startConnectivityWatch(0);
            snackbar = SnackbarHelper.makeSnackbar(getView(), R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE);

            snackbar.setAction(R.string.retry, this);
            snackbar.show();
        }
    }

    final void restorePlayback() {
        DocumentaryActivity activity = (DocumentaryActivity) getActivity();

        if (activity != null) {
            activity.setCastingMode(true);

            imageLoader.displayImage(currentDocumentary.posterUrl, posterView);

            // hide transition image if starting up after playback
            if (sessionTracker.isConnected() && playbackPending) {
                transitionImage.setVisibility(View.GONE);
            } else if (playbackPending && resumePlayback) {
                playbackPending = false;
                resumePlayback = false;

                transitionImage.setVisibility(View.GONE);
                playerControls.showPausedState(true);
            }

            // Clears the activity's click-handled flag in every case once the activity exists.
            activity.setClickHandled(false);
        }
    }

    private void savePlaybackProgress() {
        if (currentDocumentary != null) {
            // With cast media loaded, progress comes from the cast position and stream duration;
            // otherwise from the local video view.
            if (sessionTracker.isMediaLoaded()) {
                DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                SQLiteDatabase database = databaseHelper.getWritableDatabase();
                RecentlyWatchedDao recentsDao = new RecentlyWatchedDao(database);
                recentsDao.updateProgress(
                        currentDocumentary.id,
                        3,
                        playerControls.getCastPosition(),
                        sessionTracker.getStreamDuration()
                );
                database.close();
            } else {
                int currentState = videoView.getCurrentState();

                // Local progress is skipped for video states -1 and 1, so only the other states
                // are written.
                if (currentState != -1 && currentState != 1) {
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    SQLiteDatabase database = databaseHelper.getWritableDatabase();
                    RecentlyWatchedDao recentsDao = new RecentlyWatchedDao(database);
                    recentsDao.updateProgress(
                            currentDocumentary.id,
                            3,
                            videoView.getCurrentPosition(),
                            videoView.getDuration()
                    );
                    database.close();
                }
            }
        }
    }

    private void applyDocumentary(int defaultTime) {
        // Binds the freshly loaded catalogue: the player gets the current documentary at the given
        // start time, then the spinner and pager get new adapters.
        playerControls.setVideoUrl(currentDocumentary.videoUrl, true);
        playerControls.setVideoName(currentDocumentary.title);
        playerControls.setProgress(defaultTime);

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_display, languageNames);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        pagerAdapter = new SectionPagerAdapter(getFragmentManager(), documentaries, currentDocumentary.id, genreTitles);

        documentaryPager.setAdapter(pagerAdapter);
        genreTabs.setupWithViewPager(documentaryPager);
    }

    /**
     * Adds a history row for the documentary under type 3 when none exists (lookup returns -1),
     * otherwise refreshes its watch time.
     */
    private void toggleFavorite(Documentary documentary) {
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        RecentlyWatchedDao recentsDao = new RecentlyWatchedDao(database);

        if (recentsDao.findItemId(documentary.id, 3) == -1) {
            recentsDao.addTypeThree(documentary);
        } else {
            recentsDao.updateWatchTime(documentary.id, 3);
        }

        database.close();
    }

    @Override
    public void onResponse(long initialRequestTime, VolleyError error) {
        try {
            // Analytics failures are swallowed so error reporting cannot crash the screen.
            AnalyticsEvents.logError(getActivity(), getClass().getName(), "ResponseError", error.getMessage());
        } catch (Exception e) {
            // analytics should not cause crashes
        }

        // The loading dialog may already have been dismissed by another result.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        SnackbarHelper.makeSnackbar(getView(), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, this)
                .show();
    }

    /**
     * Handles the server's text reply; the loading dialog is dismissed first so every branch below
     * leaves it closed.
     */
    @Override
    public void onError(long initialRequestTime, String response) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        try {
            JSONObject responseObject = new JSONObject(response);
            // Only state 1 counts as success; a missing state reads as 0 through optInt.
            boolean status = responseObject.optInt("state") == 1;

            if (status) {
                int seekPosition;
                genreTitles = new ArrayList<>();
                languageNames = new ArrayList<>();
                documentaries = new ArrayList<>();
                // Without a documentary id in the arguments, the most recently watched type-3 item
                // is used as the default when one exists.
                int defaultDocumentaryId = getArguments().getInt(ARG_INITIAL_DOCUMENTARY_ID, -1);
                seekPosition = getArguments().getInt(ARG_SEEK_TIME, 0);

                if (defaultDocumentaryId == -1) {
                    DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                    SQLiteDatabase database = databaseHelper.getWritableDatabase();
                    RecentlyWatchedDao recentsDao = new RecentlyWatchedDao(database);

                    EpisodeItem latestDocumentary = recentsDao.getLatestItem(3);
                    database.close();

                    if (latestDocumentary != null) {
                        defaultDocumentaryId = latestDocumentary.contentId;
                    }
                }

                // "All" on the top-level genre tabs and separation of categories
                genreTitles.add(getString(R.string.all));
                languageNames.add(getString(R.string.select_language));

                SparseArray<String> categories = new SparseArray<>();

                JSONObject langResponse = responseObject.getJSONObject("data")
                        .getJSONObject("lang");
                JSONArray langsArray = langResponse.getJSONObject("data").getJSONArray("cats");

                for (int index = 0; index < langsArray.length(); index++) {
                    JSONObject lang = langsArray.getJSONObject(index);
                    // Maps each language cat_id to its name, so documentaries below get a language
                    // name from their lang_id, or null for an unknown id.
                    categories.append(lang.getInt("cat_id"), lang.getString("name"));

                    languageNames.add(lang.getString("name"));
                }

                // all the media items
                JSONArray genresArray = responseObject.getJSONObject("data").getJSONArray("cats");

                for (int index = 0; index < genresArray.length(); index++) {
                    JSONObject genre = genresArray.getJSONObject(index);
                    JSONArray documentariesArray = genre.getJSONArray("documentary");

                    for (int subIndex = 0; subIndex < documentariesArray.length(); subIndex++) {
                        JSONObject documentaryInfo = documentariesArray.getJSONObject(subIndex);
                        Documentary documentary = new Documentary(
                                documentaryInfo.getInt("id"),
                                documentaryInfo.getString("title"),
                                documentaryInfo.getString("description"),
                                documentaryInfo.getString("docm_poster"),
                                categories.get(documentaryInfo.getInt("lang_id")),
                                genre.getString("name"),
                                documentaryInfo.getString("duration"),
                                documentaryInfo.getString("docm_url")
                        );
                        documentaries.add(documentary);

                        // The first documentary parsed is selected, and any later one whose id
                        // equals the default id replaces it.
                        if (documentaries.size() == 1 || defaultDocumentaryId == documentary.id) {
                            currentDocumentary = documentary;
                        }
                    }

                    genreTitles.add(genre.getString("name"));
                }

                // With cast media loaded, the selection is loaded on the receiver starting at
                // duration times seekPosition divided by 1000, for example 3,600,000 and 250 give
                // 900,000.
                if (sessionTracker.isMediaLoaded()) {
                    sessionTracker.loadMedia(
                            1,
                            currentDocumentary.title,
                            currentDocumentary.description,
                            null,
                            currentDocumentary.posterUrl,
                            1,
                            "application/x-mpegURL",
                            currentDocumentary.videoUrl,
                            (long) (sessionTracker.getStreamDuration() * ((double) seekPosition / 1000))
                    );

                    playerControls.formatTime(sessionTracker.getStreamPosition());
                } else {
                    // let the video player automatically display the paused state
                    playerControls.showPausedState(true);
                }

                // Records the selection in history and binds the player and pager with the seek
                // position as starting progress.
                toggleFavorite(currentDocumentary);
                applyDocumentary(seekPosition);
            } else if (handleApiError(responseObject, initialRequestTime)) {
                loadingDialog = ProgressDialog.show(getActivity(), this.getString(R.string.loading), this.getString(R.string.please_wait));
            } else {
                try {
                    AnalyticsEvents.logError(getActivity(), getClass().getName(), "StatusNotTrue", response);
                } catch (Exception e) {
                    // analytics should not cause crashes
                }

                SnackbarHelper.makeSnackbar(getView(), R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, this)
                        .show();
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; the dialog is already closed and no snackbar is
            // shown.
            try {
                AnalyticsEvents.logError(getActivity(), getClass().getName(), "JsonError", response);
            } catch (Exception f) {
                // analytics should not cause crashes
            }
        }
    }

    /**
     * Methods the hosting activity must provide, since onPause, onStart and the playback callbacks
     * cast getActivity to this type.
     */
    public interface PlaybackHost {
        void setSystemUiFlags(int flags);
        void setCastingMode(boolean active);
        boolean isPlaying();
        int getSeekPosition();
    }
}
