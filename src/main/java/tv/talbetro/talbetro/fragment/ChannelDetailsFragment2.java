/*
 * Shows one channel's live player above a list of its VOD items filtered by date, with stream
 * switching, casting, favourites, search and a fullscreen mode. The date picker, the stream picker
 * and the cast options dialog each get this fragment as target with their own request code (4434,
 * 4434 and 4436, 4435), and their results come back through onActivityResult. The hosting activity
 * is cast both to ChannelDetailsHost and to ChannelDetailsActivity, so it must be both; it also
 * holds the player, which outlives layout rebuilds. bindViews must run before initPlayer and
 * bindArguments, because they use the views and the castManager it sets, and
 * onConfigurationChanged repeats that order after re-inflating the layout. Other components reach
 * the fragment by broadcasting on the callback action that the static broadcast helpers build; the
 * receiver for it is registered in onStart and unregistered in onStop.
 */
package tv.talbetro.talbetro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.activity.BaseSessionActivity;
import tv.talbetro.talbetro.activity.ChannelDetailsActivity;
import tv.talbetro.talbetro.activity.VODActivity;
import tv.talbetro.talbetro.adapter.DownloadListAdapter;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadDataAccess;
import tv.talbetro.talbetro.decoration.SpacingItemDecoration;
import tv.talbetro.talbetro.dialog.CastOptionsDialog;
import tv.talbetro.talbetro.dialog.DatePickerDialog;
import tv.talbetro.talbetro.dialog.StreamPickerDialog;
import tv.talbetro.talbetro.model.Channel;
import tv.talbetro.talbetro.model.ChannelItem;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.VodItem;
import tv.talbetro.talbetro.player.Player;
import tv.talbetro.talbetro.util.CastManager;
import tv.talbetro.talbetro.util.IntentLauncher;
import tv.talbetro.talbetro.util.NetworkReceiver;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.PlayerControls;
import tv.talbetro.talbetro.widget.VideoView;

public class ChannelDetailsFragment2 extends Fragment implements PlayerControls.ControlsListener, DownloadListAdapter.DownloadClickListener, View.OnClickListener, SearchView.OnQueryTextListener, NetworkReceiver.NetworkChangeListener {

    /**
     * Argument key under which newInstance stores the startCast flag.
     */
    private static final String ARG_CAST = "argCast";

    private TextView dateText;

    /**
     * Selected list date in epoch milliseconds. bindArguments sets it to the current time, and the
     * date picker result replaces it.
     */
    private long selectedDateMillis;

    private DateFormat dateFormat;

    /**
     * Ids loaded from the download database on every onStart and handed to the VOD adapter as its
     * selected ids.
     */
    HashSet<Long> favoriteIds;

    /**
     * Registered for the callback action in onStart and unregistered in onStop, so broadcasts
     * reach it only while the fragment is started.
     */
    private BroadcastReceiver receiver = new PlayerReceiver(this);
    private View actionBar;
    private CastManager.CastSessionListener castListener = new PlayerSessionListener(this);
    private SearchView searchView;
    /**
     * Changed only by onFullscreenRequested. While it is true, onConfigurationChanged does not
     * rebuild the layout.
     */
    private boolean fullscreen;
    private ViewGroup contentLayout;
    /**
     * Orientation recorded on entering fullscreen; onConfigurationChanged compares the new
     * orientation against it.
     */
    private int fullscreenOrientation;
    /**
     * Set when the device turns while in fullscreen. The next fullscreen toggle replays
     * onConfigurationChanged and then clears it.
     */
    private boolean orientationChangePending;
    /**
     * Player layout params saved on entering fullscreen and restored on leaving it.
     */
    private ViewGroup.LayoutParams savedLayoutParams;
    RecyclerView vodRecycler;
    private VideoView videoView;
    PlayerControls playerControls;
    View vodProgress;
    View noVodsText;
    Button selectStreamButton;
    TextView currentStreamText;
    View screenCastButton;
    View favoriteProgress;
    Button favoriteButton;
    Channel channel;
    DownloadListAdapter vodAdapter;
    /**
     * Streams the user can pick from. Every streams.get(selectedStreamIndex) below expects the
     * index to be inside this list.
     */
    ArrayList<ChannelItem> streams;
    int selectedStreamIndex;
    /**
     * Passed to loadProtectedVideo in bindHeader for streams that are enabled and have a language.
     */
    String licenseUrl;
    private View playerLayout;
    /**
     * Tied to the PlayerControls that existed when it was built, so initPlayer replaces it each
     * time the controls are rebuilt.
     */
    private NetworkReceiver playbackManager;
    /**
     * URL of the selected stream. When it is null, onConfigurationChanged treats the player as
     * still loading.
     */
    String currentUrl;
    CastManager castManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Date picker result: store the date, tell the host, and empty the list with its spinner
        // showing, leaving it to wait for items for that date.
        if (requestCode == 4434 && resultCode == Activity.RESULT_OK) {

            // Drop the search text and collapse the search field so the old query is not carried
            // over to the new date's list.
            searchView.setQuery("", false);
            searchView.setIconified(true);

            // A missing extra gives 0, which is the epoch.
            selectedDateMillis = data.getLongExtra("resultTimeInMillis", 0);
            dateText.setText(dateFormat.format(new Date(selectedDateMillis)));
            ((ChannelDetailsHost) getActivity()).setSelectedDate(selectedDateMillis);
            if (vodAdapter != null) {
                vodAdapter.clear();
            }
            vodProgress.setVisibility(View.VISIBLE);
            noVodsText.setVisibility(View.GONE);
        } else if (requestCode == 4435 && resultCode == Activity.RESULT_OK) {

            int tag = data.getIntExtra("resultTag", 0);
            VodItem vodItem = vodAdapter.getItem(tag);
            // If the extra is missing, casting is assumed.
            boolean castVideo = data.getBooleanExtra("resultCastVideo", true);

            if (castVideo) {

                if (castManager.isConnected()) {
                    // A DASH item with a license URL goes to the cast device as one comma-joined
                    // string of url, licenseUrl, licenseKeyUrl and the session access token, for
                    // example "u,l,k,t". Any other item goes as HLS with the bare url.
                    if (vodItem.dashMedia && vodItem.licenseUrl != null) {
                        castManager.loadMedia(2,
                                vodItem.title,
                                vodItem.description,
                                vodItem.date + " " + vodItem.time,
                                vodItem.imageUrl,
                                1,
                                "application/dash+xml",
                                vodItem.url + ","
                                        + vodItem.licenseUrl + ","
                                        + vodItem.licenseKeyUrl + ","
                                        + SessionManager.getInstance(getActivity()).getAccessToken(),
                                0L);
                    } else {
                        castManager.loadMedia(2,
                                vodItem.title,
                                vodItem.description,
                                vodItem.date + " " + vodItem.time,
                                vodItem.imageUrl,
                                1,
                                "application/x-mpegURL",
                                vodItem.url,
                                0L);
                    }
                }
            } else {
                // When the user chooses not to cast, setCastingActive(true) is called and the item
                // then opens locally below.
                castManager.setCastingActive(true);
            }

            ((ChannelDetailsHost) getActivity()).setCasting(false);
            // The VOD screen opens only while the row is laid out, because the shared-element
            // transition needs its thumbnail view. For a row scrolled off screen this returns null
            // and nothing opens.
            RecyclerView.ViewHolder viewHolder = vodRecycler.findViewHolderForAdapterPosition(tag);
            if (viewHolder != null) {
                Intent intent = new Intent(getActivity(), VODActivity.class);
                intent.putExtra("extraVOD", vodItem);
                intent.putExtra("extraTransitionName", vodAdapter.getTransitionName(tag));
                // A queued download in memory with the same id wins. Otherwise the database is
                // asked through findDownload(vodItem.id, 1), and the result, which may be null, is
                // what gets sent.
                DownloadItem download = null;
                for (DownloadItem item : ((ChannelDetailsActivity) getActivity()).queuedDownloads) {
                    if (item.id == vodItem.id) {
                        download = item;
                        break;
                    }
                }
                if (download == null) {
                    DatabaseHelper helper = new DatabaseHelper(getActivity());
                    SQLiteDatabase database = helper.getReadableDatabase();
                    intent.putExtra("extraDownload", new DownloadDataAccess(database).findDownload(vodItem.id, 1));
                    // The database is opened and closed around this single lookup.
                    database.close();
                } else {
                    intent.putExtra("extraDownload", download);
                }

                ActivityOptionsCompat activityOptions =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                viewHolder.itemView.findViewById(R.id.imageViewThumbnail),
                                vodAdapter.getTransitionName(tag));
                IntentLauncher.startActivity(getActivity(), intent, activityOptions.toBundle());
            }
        } else if (requestCode == 4436 && resultCode == Activity.RESULT_OK) {

            // Stream picker result. Picking the index already selected does nothing.
            int streamIndex = data.getIntExtra("resultSelectedStreamIndex", 0);
            if (selectedStreamIndex != streamIndex) {

                selectedStreamIndex = data.getIntExtra("resultSelectedStreamIndex", 0);
                currentUrl = streams.get(selectedStreamIndex).url;
                // The stream name label and picker button are shown only when there is more than
                // one stream to choose from.
                if (streams.size() > 1) {
                    currentStreamText.setText("(" + streams.get(selectedStreamIndex).name + ")");
                    selectStreamButton.setVisibility(View.VISIBLE);
                }
                AnalyticsEvents.logLiveChannel(getActivity(), channel.name, channel.category, streams.get(selectedStreamIndex).name);

                // An enabled stream that has a language goes to the host's playStream with its
                // code. Any other stream has its URL loaded straight into the controls and, if a
                // cast device is connected, sent there as well.
                if (streams.get(selectedStreamIndex).enabled && streams.get(selectedStreamIndex).language != null) {

                    // The old stream's progress and state are cleared before the new one starts.
                    playerControls.setProgress(0);
                    playerControls.reset();
                    playerControls.showProgress();

                    ((ChannelDetailsHost) getActivity()).playStream(streams.get(selectedStreamIndex).code);
                } else {

                    playerControls.setProgress(0);
                    playerControls.reset();
                    playerControls.loadVideoUrl(currentUrl, true, streams.get(selectedStreamIndex).enabled);

                    // With a cast device connected, the controls switch to casting and follow the
                    // remote player attached below.
                    if (castManager.isConnected()) {
                        playerControls.switchToCasting();
                        if (streams.get(selectedStreamIndex).enabled && streams.get(selectedStreamIndex).language != null) {
                            castManager.loadMedia(2,
                                    channel.name,
                                    streams.get(selectedStreamIndex).name,
                                    null,
                                    channel.imageUrl,
                                    2,
                                    "application/dash+xml",
                                    currentUrl + ","
                                            + streams.get(selectedStreamIndex).language + ","
                                            + streams.get(selectedStreamIndex).code + ","
                                            + SessionManager.getInstance(getActivity()).getAccessToken(),
                                    0L);
                        } else {
                            // Plain streams are cast as HLS with the bare URL and a media kind of
                            // 2 instead of the VOD items' 1.
                            castManager.loadMedia(2,
                                    channel.name,
                                    streams.get(selectedStreamIndex).name,
                                    null,
                                    channel.imageUrl,
                                    2,
                                    "application/x-mpegURL",
                                    currentUrl,
                                    0L);
                        }
                        playerControls.attachCastPlayer(castManager.getCastPlayer());
                    } else {
                        // Without casting, the progress indicator stays up while the local player
                        // loads.
                        playerControls.showProgress();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Dispatch by view id. The dialogs opened here return their results to onActivityResult
        // through the target fragment and request code.
        switch (view.getId()) {
            case R.id.buttonDate:
                Bundle args = new Bundle();
                // The picker opens on the date that is already selected.
                args.putLong("extraDateSelectedInMillis", selectedDateMillis);
                DatePickerDialog datePicker = new DatePickerDialog();
                datePicker.setArguments(args);
                datePicker.setTargetFragment(this, 4434);
                datePicker.show(getFragmentManager(), "Date picker");
                break;
            case R.id.buttonSelectStream:
                // Taps are ignored until a stream list exists.
                if (streams != null) {
                    StreamPickerDialog.newInstance(this, 4436, streams, selectedStreamIndex)
                            .show(getFragmentManager(), "Select Stream");
                }
                break;
            case R.id.buttonAddToFavorites:
                ((ChannelDetailsHost) getActivity()).addToFavorites();
                break;
            case R.id.buttonScreenCastingText:
                // The text label passes its tap on to the cast button bound in bindViews, which
                // may be null.
                if (screenCastButton != null) {
                    screenCastButton.performClick();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Outside fullscreen the layout is inflated again for the new orientation while playback
        // is kept. In fullscreen no rebuild is done; it only records whether the orientation now
        // differs from the one on entry.
        if (!fullscreen) {
            ChannelDetailsActivity channelDetailsActivity =
                    (ChannelDetailsActivity) getActivity();
            Player player = channelDetailsActivity.getPlayer();
            playerControls.prepareConfigurationChange();
            // Playing state is read before stop() so it can be restored after the rebuild.
            final boolean playing = playerControls.isPlaying();

            // release the player instead of reattaching it when no stream was loaded yet
            boolean playerLoading = videoView.getCurrentState() == 1 || currentUrl == null;
            // The state is saved before the view loses its player so attachPlayer can bring the
            // new view back to it.
            int currentState = videoView.getCurrentState();
            if (playing) {
                playerControls.stop();
            }

            // The host's player is taken off the old surface so it can attach to the new
            // VideoView. With no host player, the view's own media player is released.
            if (player != null) {
                player.attachSurface((SurfaceHolder) null);
            } else if (videoView.getMediaPlayer() != null) {
                videoView.getMediaPlayer().release();
            }

            // The old view lets go of its player and its callback, so it no longer reports to this
            // fragment.
            videoView.attachPlayer(null, 0);
            videoView.setVideoViewCallback(null);

            // inflate layout depending on orientation
            ViewGroup container = (ViewGroup) getView();
            // Passing the container to inflate attaches the new layout to it in place of the
            // removed views.
            container.removeAllViews();
            channelDetailsActivity.getLayoutInflater().inflate(R.layout.fragment_channel_details, container);

            // re-bind the fields to the new views
            bindViews(container);
            // The adapter survives the rebuild. It goes onto the new RecyclerView, and the empty
            // message follows its source count.
            if (vodAdapter != null) {
                vodProgress.setVisibility(View.GONE);
                vodRecycler.setAdapter(vodAdapter);
                if (vodAdapter.getSourceCount() == 0) {
                    noVodsText.setVisibility(View.VISIBLE);
                } else {
                    noVodsText.setVisibility(View.GONE);
                }
            }

            if (streams != null && streams.size() > 1) {
                currentStreamText.setText("(" + streams.get(selectedStreamIndex).name + ")");
                selectStreamButton.setVisibility(View.VISIBLE);
            }
            // New controls and a new network receiver are bound to the new player layout.
            initPlayer();

            // continue playing video
            if (playerLoading) {
                // When nothing had finished loading, the host's player is released instead of
                // attached.
                if (player != null) {
                    player.release();
                }
            } else {
                if (player != null) {
                    videoView.attachPlayer(player, currentState);
                }
            }
            // Title, date, channel name and the selected stream are applied again to the new
            // views.
            bindHeader(container);

            // A cast session comes first: the controls show casting and attach the remote player
            // once it is connected.
            if (castManager.hasCastSession()) {
                playerControls.hideProgressBar();
                playerControls.switchToCasting();
                if (castManager.isConnected()) {
                    playerControls.attachCastPlayer(castManager.getCastPlayer());
                }
            } else {
                if (playing) {
                    playerControls.showPausedState(false);
                } else {
                    playerControls.switchToLocal();
                    playerControls.play();
                }

                // The overlay and progress bar are hidden only when a stream had already been
                // attached.
                if (!playerLoading) {
                    playerControls.setOverlayVisible(false);
                    playerControls.hideProgressBar();
                }
            }
            if (screenCastButton != null) {
                screenCastButton.setEnabled(true);
            }

            // setSupportActionBar in bindViews installed a new toolbar, so the menu is built again
            // and onCreateOptionsMenu carries the search state over to it.
            channelDetailsActivity.invalidateOptionsMenu();
            if (fullscreen) {
                fullscreen = false;
                onFullscreenRequested();
            }
        } else {
            // Compares against the orientation in effect now, not against newConfig.
            orientationChangePending = fullscreenOrientation !=
                    getResources().getConfiguration().orientation;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Zero duration, so every transition of this fragment runs at once.
        Animation animation = new ChannelAnimation2(this);
        animation.setDuration(0L);

        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        if (searchItem != null) {

            // This also runs after invalidateOptionsMenu, so the old search view's text and
            // expanded state are read before it is replaced.
            String searchValue = "";
            boolean isSearchExpanded = false;
            if (searchView != null) {
                searchValue = searchView.getQuery().toString();
                isSearchExpanded = !searchView.isIconified();
                searchView.clearFocus();
            }

            searchView = (SearchView) searchItem.getActionView();

            Activity activity = getActivity();
            if (activity != null) {
                searchView.setQueryHint(getString(R.string.search));
                searchView.setOnQueryTextListener(this);
                // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening its full-screen text
                // editor in landscape.
                searchView.setImeOptions(searchView.getImeOptions() |
                        EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                // The previous search is restored only if it had text or was expanded.
                if (!searchValue.isEmpty() || isSearchExpanded) {
                    searchView.setIconified(false);
                    searchView.setQuery(searchValue, false);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_channel_details, container, false);
        // bindViews first, because initPlayer needs playerLayout and bindArguments needs the bound
        // views and controls.
        bindViews(view);
        setHasOptionsMenu(true);
        initPlayer();
        bindArguments(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((ChannelDetailsHost) getActivity()).setCasting(playerControls.isPlaying());
        playerControls.pause();
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (vodAdapter != null) {
            vodAdapter.filter(newText);
            vodRecycler.scrollToPosition(0);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle submit in its default way.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fullscreen orientation lock is applied again whenever the fragment resumes.
        if (fullscreen) {
            NetworkUtils.lockOrientation(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Attached on every start and detached in onStop.
        castManager.attach(getActivity());

        // update playback state on cast
        if (castManager.isConnected()) {
            // When a cast device is connected with a player, the controls follow it. A connection
            // without a player takes the same local path as no connection.
            if (castManager.getCastPlayer() != null) {
                playerControls.hideProgressBar();
                playerControls.switchToCasting();
                playerControls.attachCastPlayer(castManager.getCastPlayer());
            } else {
                playerControls.switchToLocal();
                // The host's isPlaying decides the local state. When it is true, the controls show
                // paused with the overlay. When it is false, play starts and the overlay is
                // hidden.
                final boolean starting = ((ChannelDetailsHost) getActivity()).isPlaying();
                if (starting) {
                    playerControls.showPausedState(false);
                    playerControls.setOverlayVisible(true);
                } else {
                    playerControls.play();
                    playerControls.setOverlayVisible(false);
                }
            }
        } else {
            playerControls.switchToLocal();
            final boolean starting = ((ChannelDetailsHost) getActivity()).isPlaying();
            if (starting) {
                playerControls.showPausedState(false);
                playerControls.setOverlayVisible(true);
            } else {
                playerControls.play();
                playerControls.setOverlayVisible(false);
            }
        }

        // Favourite ids are read again on each start, so changes made elsewhere show on return.
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        SQLiteDatabase database = helper.getWritableDatabase();
        favoriteIds = new DownloadDataAccess(database).getMovieIds();
        database.close();

        if (vodAdapter != null) {
            vodAdapter.setSelectedIds(favoriteIds);
        }

        // Both receivers are registered here and unregistered in onStop, which keeps the pair
        // balanced.
        playbackManager.register();
        getActivity().registerReceiver(receiver,
                new IntentFilter("com.talbetro.talbetro.ChannelDetailsFragmentCallback"));
    }

    @Override
    public void onStop() {
        super.onStop();
        castManager.detach();
        playbackManager.unregister();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Sets up the header again after a rebuild. Unlike bindArguments, it keeps the channel, date
     * and streams already held and loads the selected stream without autostart.
     */
    private void bindHeader(View view) {
        Bundle args = getArguments();
        videoView.setVideoWidth(args.getInt("argVideoWidth"));
        videoView.setVideoHeight(args.getInt("argVideoHeight"));
        dateText.setText(dateFormat.format(new Date(selectedDateMillis)));

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(channel.name);

        TextView textViewChannelName = (TextView) view.findViewById(R.id.textViewChannelName);
        textViewChannelName.setText(channel.name);
        playerControls.setVideoName(channel.name);

        if (channel.favoriteStatus == 2) {
            favoriteProgress.setVisibility(View.VISIBLE);
        }

        if (streams != null) {
            // An enabled stream that has a language loads as protected video with the language and
            // licenseUrl.
            if (streams.get(selectedStreamIndex).enabled && streams.get(selectedStreamIndex).language != null) {
                playerControls.loadProtectedVideo(currentUrl, false, streams.get(selectedStreamIndex).language, licenseUrl);
            } else {
                playerControls.loadVideoUrl(currentUrl, false, streams.get(selectedStreamIndex).enabled);
            }
        }
    }

    /**
     * Must run after bindViews has set playerLayout.
     */
    private void initPlayer() {
        videoView = (VideoView) playerLayout.findViewById(R.id.videoView);

        playerControls = new PlayerControls(playerLayout, false, true, this);
        // If the previous receiver is still registered, as during a rebuild while started, it is
        // swapped for one built on the new controls and registered at once. That replacement uses
        // the two-argument constructor, without this fragment. Otherwise a new one is built with
        // this fragment as network listener and is registered in onStart.
        if (playbackManager != null && playbackManager.isRegistered()) {
            playbackManager.unregister();
            playbackManager = new NetworkReceiver(getActivity(), playerControls);
            playbackManager.register();
        } else {
            playbackManager = new NetworkReceiver(getActivity(), playerControls, this);
        }
    }

    @Override
    public void onPlaybackFailed() {
        Activity activity = getActivity();
        // No dialog is shown once the fragment is detached from its activity.
        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.error_video_not_found)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }

    @Override
    public void onNetworkChanged() {
        // Restarts the screen by finishing the activity and relaunching it with its own intent.
        if (getActivity() != null) {
            getActivity().finish();
            startActivity(getActivity().getIntent());
        }
    }

    @Override
    public void onPlayRequested() {
        getActivity().findViewById(R.id.viewVideoOverlay).setVisibility(View.GONE);
    }

    @Override
    public void onRetryRequested() {
        ((ChannelDetailsHost) getActivity()).playStream(streams.get(selectedStreamIndex).code);
    }

    @Override
    public void onVideoCompleted() {
    }

    @Override
    public void onPlayStarted() {
        ((ChannelDetailsActivity) getActivity()).setPlayer((Player) null);
    }

    /**
     * In fullscreen, back leaves fullscreen and is consumed. Otherwise the controls are reset and
     * false lets the host carry on with back.
     */
    public boolean handleBackPress() {
        if (fullscreen) {
            onFullscreenRequested();
            return true;
        } else {
            playerControls.reset();
            return false;
        }
    }

    /**
     * Reads the creation arguments once, from onCreateView. The date starts at now and is shown as
     * day, short month name and year in the default locale.
     */
    private void bindArguments(View view) {

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        Bundle args = getArguments();
        videoView.setVideoWidth(args.getInt("argVideoWidth"));
        videoView.setVideoHeight(args.getInt("argVideoHeight"));
        String url = args.getString("argUrl");
        channel = (Channel) args.getParcelable("argChannel");
        selectedDateMillis = System.currentTimeMillis();
        dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        dateText.setText(dateFormat.format(new Date(selectedDateMillis)));

        if (channel != null) {

            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setTitle(channel.name);

            TextView textViewChannelName = (TextView) view.findViewById(R.id.textViewChannelName);
            textViewChannelName.setText(channel.name);
            playerControls.setVideoName(channel.name);

            if (channel.favoriteStatus == 2) {
                favoriteProgress.setVisibility(View.VISIBLE);
            }
            updateFavoriteButton();

            // The initial URL autostarts. While streams is null it loads with enabled set to
            // false.
            if (url != null) {
                playerControls.loadVideoUrl(url, true, streams != null && streams.get(selectedStreamIndex).enabled);
            }
        }

        ArrayList<VodItem> vods = args.getParcelableArrayList("argVODList");
        // With a list given, the spinner is hidden and the adapter created. Without one, the
        // spinner stays.
        if (vods != null) {
            view.findViewById(R.id.progressBarVOD).setVisibility(View.GONE);
            vodAdapter = new DownloadListAdapter(activity, vods, favoriteIds, false, this);
            vodRecycler.setAdapter(vodAdapter);
        }
    }

    /**
     * Packs every value bindArguments and bindHeader read into the arguments bundle under its key.
     */
    public static ChannelDetailsFragment2 newInstance(String streamUrl,
                                                      int videoWidth, int videoHeight,
                                                      Channel channel,
                                                      ArrayList<VodItem> vodList,
                                                      boolean startCast) {

        Bundle args = new Bundle();
        args.putString("argUrl", streamUrl);
        args.putInt("argVideoWidth", videoWidth);
        args.putInt("argVideoHeight", videoHeight);
        args.putParcelable("argChannel", channel);
        args.putParcelableArrayList("argVODList", vodList);
        args.putBoolean(ARG_CAST, startCast);

        ChannelDetailsFragment2 fragment = new ChannelDetailsFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Action type 1 carries the VOD list, the live URL and the stream list. setPackage limits
     * delivery to this app.
     */
    public static void broadcastLiveStream(Context context, ArrayList<VodItem> parcelableArrayList, String url, ArrayList<ChannelItem> streams) {
        Intent intent = new Intent("com.talbetro.talbetro.ChannelDetailsFragmentCallback");
        intent.putExtra("extraActionType", 1);
        intent.putExtra("extraVODList", parcelableArrayList);
        intent.putExtra("extraLiveUrl", url);
        intent.putExtra("argLiveUrlList", streams);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Toggles fullscreen. Entering records the orientation, locks it, hides the action bar and
     * every sibling of the player (and more views in landscape), then stretches the player to fill
     * its parent. Leaving shows those views again and restores the saved layout params.
     */
    @Override
    public void onFullscreenRequested() {

        if (fullscreen) {

            NetworkUtils.unlockOrientation(getActivity());
            actionBar.setVisibility(View.VISIBLE);

            // Every child except the player layout becomes visible again.
            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                View view = contentLayout.getChildAt(i);

                if (view.getId() != R.id.layoutPlayer) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            View rootView = getView();
            rootView.findViewById(R.id.layoutVods).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layoutTopMenu).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.divider1).setVisibility(View.VISIBLE);
            ((BaseSessionActivity) getActivity()).loadingDialog.show();

            playerLayout.setLayoutParams(savedLayoutParams);

            playerControls.setInfoBarVisible(false);
        } else {

            fullscreenOrientation = getResources().getConfiguration().orientation;
            NetworkUtils.lockOrientation(getActivity());
            actionBar.setVisibility(View.GONE);

            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                View view = contentLayout.getChildAt(i);

                if (view.getId() == R.id.layoutPlayer) {
                    continue;
                }

                view.setVisibility(View.GONE);
            }

            // The list, top menu, divider and mini downloads layout are hidden only in landscape.
            if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                View rootView = getView();
                rootView.findViewById(R.id.layoutVods).setVisibility(View.GONE);
                rootView.findViewById(R.id.layoutTopMenu).setVisibility(View.GONE);
                rootView.findViewById(R.id.divider1).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_downloads_mini).setVisibility(View.GONE);
            }
            ((BaseSessionActivity) getActivity()).loadingDialog.hide();

            // Saved before the full-size params replace it, so leaving fullscreen can put it back.
            savedLayoutParams = playerLayout.getLayoutParams();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            playerLayout.setLayoutParams(params);
            playerControls.setInfoBarVisible(true);
        }

        // Both branches above read the old value, so the flip must come after them.
        fullscreen = !fullscreen;
        playerControls.setFullscreenState(fullscreen);

        // A turn that happened while in fullscreen is replayed here. After leaving fullscreen,
        // onConfigurationChanged rebuilds the layout for it.
        if (orientationChangePending) {
            onConfigurationChanged(getResources().getConfiguration());
            orientationChangePending = false;
        }
    }

    @Override
    public void onVideoPrepared() {
        // Hands the prepared media player to the host. onConfigurationChanged later reads the
        // host's player to keep playback going across rebuilds.
        ChannelDetailsActivity channelDetailsActivity =
                (ChannelDetailsActivity) getActivity();
        if (channelDetailsActivity != null) {
            channelDetailsActivity.setPlayer(videoView.getMediaPlayer());
            channelDetailsActivity.findViewById(R.id.viewVideoOverlay).setVisibility(View.GONE);
        }
    }

    public static void broadcastLicenseKey(Context context, String key) {
        // Action type 4 carries a license key and is delivered only inside this app.
        Intent intent = new Intent("com.talbetro.talbetro.ChannelDetailsFragmentCallback");
        intent.putExtra("extraActionType", 4);
        intent.putExtra("extraLicenseKey", key);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Sends the channel's favourite status: 2 while a change waits, else 1 for a favourite.
     */
    public static void broadcastFavoriteStatus(Context context, byte status) {
        Intent intent = new Intent("com.talbetro.talbetro.ChannelDetailsFragmentCallback");
        intent.putExtra("extraActionType", 2);
        intent.putExtra("extraFavoriteStatus", status);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The button reads add or remove by the channel's favourite status; while a change waits
     * (status 2) it keeps its text.
     */
    void updateFavoriteButton() {
        if (channel.favoriteStatus != 2) {
            favoriteButton.setText(channel.favoriteStatus == 1
                    ? R.string.label_remove_from_favorites : R.string.label_add_to_favorites);
        }
    }

    /**
     * Marks the given id as selected in the VOD list.
     */
    public void updateFavorite(long movieId) {
        vodAdapter.selectId(movieId);
    }

    /**
     * Contract the hosting activity must fulfil. It is reached through a cast of getActivity().
     */
    public interface ChannelDetailsHost {

        void setSelectedDate(long selectedDateMillis);

        void playStream(String url);

        void setCasting(boolean starting);

        void addToFavorites();

        boolean isPlaying();
    }

    /**
     * castManager is created once and kept across rebuilds. Every other view field is bound again
     * to the newly inflated views, and the toolbar in them becomes the support action bar.
     */
    private void bindViews(View view) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (castManager == null) {
            castManager = new CastManager(activity);
            castManager.setListener(castListener);
        }
        // The result may be null. Callers check screenCastButton before using it.
        screenCastButton = castManager.bindButton(activity,
                view.findViewById(R.id.buttonScreenCasting));

        actionBar = view.findViewById(R.id.actionBar);
        playerLayout = view.findViewById(R.id.layoutPlayer);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        view.findViewById(R.id.buttonDate).setOnClickListener(this);
        favoriteButton = (Button) view.findViewById(R.id.buttonAddToFavorites);
        favoriteButton.setOnClickListener(this);

        contentLayout = (ViewGroup) view.findViewById(R.id.layoutChannelContent);
        favoriteProgress = view.findViewById(R.id.progressBarAddToFavorite);

        vodProgress = view.findViewById(R.id.progressBarVOD);
        dateText = (TextView) view.findViewById(R.id.textViewDate);
        vodRecycler = (RecyclerView) view.findViewById(R.id.recyclerViewVOD);
        vodRecycler.setLayoutManager(new LinearLayoutManager(activity));
        vodRecycler.setHasFixedSize(true);
        // Each inflate gives a new RecyclerView, so the spacing decoration is added once per
        // instance.
        vodRecycler.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.padding_medium)));
        vodRecycler.setNestedScrollingEnabled(false);

        noVodsText = view.findViewById(R.id.textViewNoVodsMessage);

        selectStreamButton = (Button) view.findViewById(R.id.buttonSelectStream);
        selectStreamButton.setOnClickListener(this);
        currentStreamText = (TextView) view.findViewById(R.id.textViewCurrentStream);
        view.findViewById(R.id.buttonScreenCastingText).setOnClickListener(this);
    }

    @Override
    public void onDownloadClick(int position) {
        // Asks before downloading. On yes, ChannelItemClickListener gets this fragment and the row
        // position.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirmation_download_vod)
                .setPositiveButton(R.string.yes, new ChannelItemClickListener(this, position))
                .setNegativeButton(R.string.no, null).show();
    }

    @Override
    public void onItemClick(int position, View view) {

        // When the controls are casting or a cast device is available, the cast options dialog
        // decides what happens and answers through request code 4435. Otherwise the VOD screen
        // opens at once with the tapped view as the shared element.
        if (playerControls.isCasting() || castManager.isCastAvailable()) {

            CastOptionsDialog.newInstance(position, this,
                    4435).show(getFragmentManager(), "Cast Options");

        } else {

            VodItem vodItem = vodAdapter.getItem(position);
            Intent intent = new Intent(getActivity(), VODActivity.class);
            intent.putExtra("extraVOD", vodItem);
            intent.putExtra("extraTransitionName", vodAdapter.getTransitionName(position));
            // The same download lookup as for the cast options result: the in-memory queue first,
            // then the database.
            DownloadItem download = null;
            for (DownloadItem item : ((ChannelDetailsActivity) getActivity()).queuedDownloads) {
                if (item.id == vodItem.id) {
                    download = item;
                    break;
                }
            }
            if (download == null) {
                DatabaseHelper helper = new DatabaseHelper(getActivity());
                SQLiteDatabase database = helper.getReadableDatabase();
                intent.putExtra("extraDownload", new DownloadDataAccess(database).findDownload(vodItem.id, 1));
                database.close();
            } else {
                intent.putExtra("extraDownload", download);
            }
            ActivityOptionsCompat activityOptions =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                            view, vodAdapter.getTransitionName(position));
            IntentLauncher.startActivity(getActivity(), intent, activityOptions.toBundle());
        }
    }

    /**
     * Passes the given value to the adapter's deselectId.
     */
    public void setAdapterDate(long dateInMillis) {
        vodAdapter.deselectId(dateInMillis);
    }
}
