/*
 * A full-screen player screen that plays either a URL or a downloaded item, can hand playback to a
 * cast device and can record viewing progress. Its settings come from the argument bundle built by
 * one of the two newInstance methods and are read in setupViews. The hosting activity keeps the
 * playback position and full-screen mode through PlayerHost: the position is written there on
 * pause and read back on start. When logStopTime is set, the recently watched table receives the
 * duration once the video is prepared and the position on each pause. The network receiver and the
 * cast session are attached in onStart and released in onStop.
 */
package tv.talbetro.talbetro.fragment;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.MediaRouteButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.RecentlyWatchedDao;
import tv.talbetro.talbetro.player.Player;
import tv.talbetro.talbetro.util.CastManager;
import tv.talbetro.talbetro.util.NetworkReceiver;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.PlayerControls;
import tv.talbetro.talbetro.widget.VideoView;

public class VideoFullScreenFragment extends Fragment implements View.OnClickListener, PlayerControls.ControlsListener {

    String title;
    String url;
    String posterUrl;
    private String thumbnailUrl;
    private int itemType;
    private int itemId;
    /**
     * -1 means there is no download, and setupViews then plays the URL instead.
     */
    private long downloadId = -1;
    /**
     * When true, the duration and progress are written to the recently watched table.
     */
    private boolean logStopTime;
    VideoView videoView;
    PlayerControls controller;
    private NetworkReceiver castLifecycle;
    /**
     * Media player taken from the video view once the video is prepared; onStop releases it.
     */
    private Player player;
    /**
     * Created in setupViews only while it is still null. A view created again on the same instance
     * keeps the same session and listener.
     */
    CastManager castSession;
    private CastManager.CastSessionListener castListener = new ChannelPlayerCallback(this);

    public VideoFullScreenFragment() {}

    /**
     * When the video finishes, the screen closes as if the user pressed back.
     */
    @Override
    public void onVideoCompleted() {
        FragmentActivity ac = getActivity();
        ac.onBackPressed();
    }

    @Override
    public void onVideoPrepared() {
        // This callback can arrive after the fragment has been detached. getActivity then returns
        // null, and there is nothing left to update.
        if (getActivity() == null) {
            return;
        }

        player = videoView.getMediaPlayer();
        controller.setOverlayVisible(false);

        if (logStopTime) {
            SQLiteDatabase database = new DatabaseHelper(getActivity()).getWritableDatabase();
            RecentlyWatchedDao database2 = new RecentlyWatchedDao(database);
            // The duration is written here because the video view only reports it once the video
            // is prepared.
            database2.updateDuration(itemId, itemType, videoView.getDuration());
            database.close();
        }
    }

    @Override
    public void onPlaybackFailed() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setMessage(R.string.error_video_not_found)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * A play request asks the host for full-screen mode, and onPlayStarted turns it off again. The
     * activity must implement PlayerHost, or the cast throws ClassCastException.
     */
    @Override
    public void onPlayRequested() {
        PlayerHost host = (PlayerHost) getActivity();
        host.setFullScreen(true);
    }

    @Override
    public void onPlayStarted() {
        PlayerHost host = (PlayerHost) getActivity();
        host.setFullScreen(false);
    }

    @Override
    public void onFullscreenRequested() {}

    @Override
    public void onRetryRequested() {}

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both close buttons act like the back button; clicks on any other id are ignored.
        switch (id) {
            case R.id.buttonClose1:
            case R.id.buttonClose2:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A custom animation with a duration of 0 replaces any enter or exit transition, so it
        // ends immediately.
        Animation anim = new ChannelAnimation(this);
        anim.setDuration(0);

        return anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_full_screen, container, false);
        setupViews(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is passed to the host only while a connection exists. Otherwise the host
        // keeps its earlier value, which onStart restores.
        if (NetworkUtils.isConnected(getActivity())) {
            PlayerHost host = (PlayerHost) getActivity();
            host.setPlaybackPosition(controller.getPlaybackProgress());
        }

        controller.pause();

        if (logStopTime) {
            int state = videoView.getCurrentState();

            // In states -1 and 1 the method returns before reading the position or writing
            // progress.
            if (state == -1 || state == 1) {
                return;
            }

            SQLiteDatabase database = new DatabaseHelper(getActivity()).getWritableDatabase();
            RecentlyWatchedDao database2 = new RecentlyWatchedDao(database);
            database2.updateProgress(itemId, itemType, videoView.getCurrentPosition(), videoView.getDuration());
            database.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkUtils.checkConnection(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached here and released in onStop in the reverse order: the cast session is detached
        // first, then the receiver is unregistered.
        castLifecycle.register();
        castSession.attach(getActivity());

        // With a connected cast session, the controls hide the local progress bar and drive the
        // cast player. Otherwise they resume from the host's stored position: if the host reports
        // it is playing they call showPausedState(false), and if not they start playback.
        if (castSession.isConnected()) {
            controller.hideProgressBar();
            controller.switchToCasting();
            controller.attachCastPlayer(castSession.getCastPlayer());
        } else {
            PlayerHost host = (PlayerHost) getActivity();
            controller.setProgress(host.getPlaybackPosition());

            if (host.isPlaying()) {
                controller.showPausedState(false);
            } else {
                controller.play();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        castSession.detach();
        controller.reset();

        // Releasing the player and setting it to null means the next onVideoPrepared supplies a
        // fresh player.
        if (player != null) {
            player.release();
            player = null;
        }

        castLifecycle.unregister();
    }

    /**
     * Download variant. The download id selects downloaded playback in setupViews. The item id is
     * narrowed to int, so any value outside the int range keeps only its low 32 bits.
     */
    public static VideoFullScreenFragment newInstance(String title, long downloadId, String url,
            long id, int type, boolean logStopTime, String posterUrl, String thumbnailUrl, boolean startCasting) {

        Bundle arguments = new Bundle();
        arguments.putLong("argDownloadId", downloadId);
        arguments.putString("argUrl", url);
        arguments.putString("argTitle", title);
        arguments.putInt("argItemId", (int) id);
        arguments.putInt("argItemType", type);
        arguments.putBoolean("argLogStopTime", logStopTime);
        arguments.putString("argPosterUrl", posterUrl);
        arguments.putString("argThumbnailUrl", thumbnailUrl);
        arguments.putBoolean("argCast", startCasting);

        VideoFullScreenFragment fragment = new VideoFullScreenFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * URL-only variant. It stores no download id, so setupViews reads the default -1 and plays the
     * URL.
     */
    public static VideoFullScreenFragment newInstance(String title, String url, int id, int type,
            boolean logStopTime, String posterUrl, String thumbnailUrl, boolean startCasting) {

        Bundle arguments = new Bundle();
        arguments.putString("argUrl", url);
        arguments.putString("argTitle", title);
        arguments.putInt("argItemId", id);
        arguments.putInt("argItemType", type);
        arguments.putBoolean("argLogStopTime", logStopTime);
        arguments.putString("argPosterUrl", posterUrl);
        arguments.putString("argThumbnailUrl", thumbnailUrl);
        arguments.putBoolean("argCast", startCasting);

        VideoFullScreenFragment fragment = new VideoFullScreenFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    private void setupViews(View view) {
        FragmentActivity activity = getActivity();
        Bundle arguments = getArguments();
        url = arguments.getString("argUrl");
        downloadId = arguments.getLong("argDownloadId", -1);
        title = arguments.getString("argTitle");
        itemId = arguments.getInt("argItemId");
        itemType = arguments.getInt("argItemType");
        logStopTime = arguments.getBoolean("argLogStopTime", false);
        posterUrl = arguments.getString("argPosterUrl");
        thumbnailUrl = arguments.getString("argThumbnailUrl");
        videoView = (VideoView) view.findViewById(R.id.videoView);
        // The poster is loaded into the overlay view, which onVideoPrepared hides.
        ImageLoader.getInstance().displayImage(posterUrl, (ImageView) view.findViewById(R.id.viewVideoOverlay));
        controller = new PlayerControls(view, true, false, this);
        controller.setVideoName(arguments.getString("argTitle"));
        controller.hideFullscreenButton();

        if (downloadId < 0) {
            controller.setVideoUrl(url, true);
        } else {
            controller.setVideoId(downloadId, true, true);
        }

        view.findViewById(R.id.buttonToggleFullScreen).setVisibility(View.GONE);
        castLifecycle = new NetworkReceiver(getActivity(), controller);

        if (castSession == null) {
            castSession = new CastManager(activity);
            castSession.setListener(castListener);
        }

        MediaRouteButton button = castSession.setUpMediaRouteButton(activity, view.findViewById(R.id.buttonScreenCasting1));
        MediaRouteButton button2 = castSession.setUpMediaRouteButton(activity, view.findViewById(R.id.buttonScreenCasting2));

        // The cast buttons become visible only when both were set up. If either one is null, both
        // keep the visibility set in the layout.
        if (button != null && button2 != null) {
            button.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.buttonClose1).setOnClickListener(this);
        view.findViewById(R.id.buttonClose2).setOnClickListener(this);

        // When casting is requested, the controls switch to cast mode and show progress and the
        // overlay. Media is loaded on the cast device only if a session is already connected: it
        // is sent as an HLS stream ("application/x-mpegURL") and starts from the video view's
        // current position.
        if (arguments.getBoolean("argCast")) {
            controller.switchToCasting();
            controller.showProgress();
            controller.setOverlayVisible(true);

            if (castSession.isConnected()) {
                castSession.loadMedia(
                        1,
                        title,
                        "",
                        null,
                        posterUrl,
                        1,
                        "application/x-mpegURL",
                        url,
                        videoView.getCurrentPosition()
                );

                controller.attachCastPlayer(castSession.getCastPlayer());
            }
        }
    }

    /**
     * Contract the hosting activity must fulfil. It keeps the playback position and playing state
     * across this fragment's pause and start, and switches full-screen mode on request.
     */
    public interface PlayerHost {

        boolean isPlaying();

        void setFullScreen(boolean fullscreen);

        int getPlaybackPosition();

        void setPlaybackPosition(int position);
    }
}
