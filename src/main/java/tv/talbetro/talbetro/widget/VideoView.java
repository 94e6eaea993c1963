/*
 * Plays one source on a SurfaceView through a Player. The load methods store a URL or download id
 * and open a player at once, without waiting for a surface. surfaceCreated attaches the surface,
 * or reopens the stored source when no player exists. currentState follows the player, while
 * targetState holds what callers asked for, so a start or seek requested too early is applied in
 * surfaceChanged. The handlers set in setPlayerListeners each get this view, and attachPlayer lets
 * a player be handed over to another view.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.talbetro.talbetro.player.HssMediaPlayer;
import tv.talbetro.talbetro.player.Player;
import tv.talbetro.talbetro.player.VideoPlayer;

/**
 * Surface that plays one source through a Player: VideoPlayer for plain streams, HssMediaPlayer
 * for protected streams and downloads. States: -1 error, 0 idle, 1 preparing, 2 prepared,
 * 3 playing, 4 paused, 5 completed.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The player's actual state, using the numbers listed in the class comment.
     */
    int currentState;
    /**
     * The state callers asked for. start and pause set it even when the player cannot act yet.
     */
    int targetState;
    boolean canPause, canSeek, canSeekBack, canSeekForward;
    Player mediaPlayer;
    PreparedCallback onPreparedListener;
    CompletionCallback onCompletionListener;
    ErrorCallback onErrorListener;
    InfoCallback onInfoListener;
    BufferingCallback onBufferingListener;
    /**
     * seekWhenPrepared is a pending seek in milliseconds, where 0 means none, so a request to seek
     * to 0 while not ready is not kept.
     */
    int videoWidth, videoHeight, surfaceWidth, surfaceHeight, seekWhenPrepared, bufferPercentage;

    private SurfaceHolder surfaceHolder;
    private SurfaceHolder.Callback videoViewCallback;
    private String url, licenseUrl, token;
    private long downloadId = -1;
    private boolean drm;

    public interface PreparedCallback {
        void onPrepared(Player player);
    }

    public interface ErrorCallback {
        boolean onError(Player player, int what, int extra);
    }

    public interface CompletionCallback {
        void onCompletion(Player player);
    }

    public interface InfoCallback {
        boolean onInfo(Player player, int what, int extra);
    }

    public interface BufferingCallback {
        void onBufferingStart(Player player);

        void onBufferingEnd(Player player);
    }

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Keeps the video's aspect ratio inside the space the parent allows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an EXACTLY spec these are the parent's sizes. The checks below then shrink one side
        // to keep the video's ratio.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // This cross-multiplies to compare ratios without division. Example: video 1920x1080
            // in 1000x1000 gives 1920000 > 1080000, so height becomes 1000*1080/1920 = 562, after
            // integer division.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Opens a stream; with drm the SDK player is used, with the license URL and token as its key
     * data.
     */
    public void loadProtected(String url, boolean drm, String licenseUrl, String token) {
        this.url = url;
        this.drm = drm;
        this.licenseUrl = licenseUrl;
        this.token = token;
        // Clearing the download id makes openVideo take the URL branch. The cleared seek keeps an
        // old position from being applied to the new source.
        downloadId = -1;
        seekWhenPrepared = 0;
        openVideo();
        // The new source may have another video size, so measurement is redone.
        requestLayout();
        invalidate();
    }

    /**
     * Opens a downloaded video; downloads always play through the SDK player.
     */
    public void loadDownload(long downloadId, boolean drm) {
        this.downloadId = downloadId;
        this.drm = drm;
        // With no URL, openVideo picks HssMediaPlayer and setDownloadSource.
        url = null;
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Opens without waiting for the surface, which is attached once it exists; on a failed open
     * the error callback is told.
     */
    private void openVideo() {
        // There is nothing to open before either load method has run, for example when a surface
        // appears first.
        if (url == null && downloadId == -1) {
            return;
        }
        // The false argument keeps targetState, so a start asked for before or during the load
        // still applies once the surface is ready.
        release(false);
        try {
            // HssMediaPlayer is used for DRM and for downloads (url null), and VideoPlayer for
            // plain URLs.
            mediaPlayer = drm || url == null ? new HssMediaPlayer(getContext()) : new VideoPlayer(getContext());
            setPlayerListeners();
            if (url != null) {
                if (drm) {
                    // The license URL and token are handed over before the URI is set.
                    mediaPlayer.setAlternateUrl(licenseUrl);
                    mediaPlayer.setKeyData(token);
                }
                mediaPlayer.setMediaUri(getContext(), Uri.parse(url));
            } else {
                mediaPlayer.setDownloadSource(getContext(), downloadId);
            }
            // surfaceHolder is null until surfaceCreated, which attaches the surface itself later.
            mediaPlayer.attachSurface(surfaceHolder);
            mediaPlayer.setScreenOnWhilePlaying(true);
            currentState = 1;
            mediaPlayer.openSource();
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Both states become -1, so isInPlaybackState stays false and start, pause and seek do
            // nothing until a new load.
            currentState = -1;
            targetState = -1;
            // The failure goes through the same handler that player errors use, with what 1 and
            // extra 0.
            new ErrorHandler(this).onError(mediaPlayer, 1, 0);
        }
    }

    private void setPlayerListeners() {
        // Each handler is built with this view. It is called again in attachPlayer, so a
        // handed-over player reports to its new view.
        mediaPlayer.setPreparedListener(new PreparedHandler(this));
        mediaPlayer.setVideoSizeListener(new VideoSizeHandler(this));
        mediaPlayer.setCompletionListener(new CompletionHandler(this));
        mediaPlayer.setErrorListener(new ErrorHandler(this));
        mediaPlayer.setInfoListener(new InfoHandler(this));
        mediaPlayer.setBufferingListener(new SeekHandler(this));
    }

    /**
     * Takes over a player kept across a re-inflated layout, in the given state; null detaches
     * the current one without releasing it.
     */
    public void attachPlayer(Player player, int state) {
        // The previous player is neither reset nor released here. With null, isInPlaybackState
        // becomes false.
        mediaPlayer = player;
        currentState = state;
        targetState = state;
        if (player != null) {
            setPlayerListeners();
            if (surfaceHolder != null) {
                player.attachSurface(surfaceHolder);
            }
        }
    }

    /**
     * Opens the current source again on the same player; with false only when idle.
     */
    public void prepare(boolean reopen) {
        // With false, this runs only in state 0, the state that release and openVideo's fresh
        // setup leave. With true, it reopens from any state.
        if (mediaPlayer != null && (reopen || currentState == 0)) {
            currentState = 1;
            mediaPlayer.openSource();
        }
    }

    private void release(boolean clearTarget) {
        if (mediaPlayer != null) {
            // The player is reset before it is released. The fields are cleared afterwards, so
            // later calls see no player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentState = 0;
        if (clearTarget) {
            targetState = 0;
        }
    }

    private boolean isInPlaybackState() {
        // This is true for states 2 to 5 (prepared, playing, paused, completed), when the player
        // can take commands.
        return mediaPlayer != null && currentState != -1 && currentState != 0 && currentState != 1;
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.startPlayback();
            currentState = 3;
        }
        // This is set even when the player is not ready, so that surfaceChanged starts playback
        // later.
        targetState = 3;
    }

    public void pause() {
        // The player is paused only if it is actually playing. The wish to stay paused is still
        // recorded in targetState.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pausePlayback();
            currentState = 4;
        }
        targetState = 4;
    }

    /**
     * Stops and releases the player; the source stays set for a later load.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stopPlayback();
        }
        // url and downloadId stay set, so the next surfaceCreated, seeing no player, opens the
        // same source again.
        release(true);
    }

    public void reset() {
        release(true);
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            // A seek done now clears any pending one. Otherwise the position is kept for
            // surfaceChanged.
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * -1 until the player is prepared.
     */
    public long getDuration() {
        // This does not count the idle and preparing states, so callers see -1 before preparation
        // ends.
        return isInPlaybackState() ? mediaPlayer.getDurationMs() : -1;
    }

    public int getBufferPercentage() {
        // Unlike the getters above, this asks any existing player, even one that is not yet
        // prepared.
        return mediaPlayer != null ? mediaPlayer.getBufferPercentage() : 0;
    }

    public int getCurrentState() {
        return currentState;
    }

    public Player getMediaPlayer() {
        return mediaPlayer;
    }

    public void setVideoWidth(int width) {
        videoWidth = width;
    }

    public void setVideoHeight(int height) {
        videoHeight = height;
    }

    public void setOnPreparedListener(PreparedCallback listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(ErrorCallback listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(CompletionCallback listener) {
        onCompletionListener = listener;
    }

    public void setOnInfoListener(InfoCallback listener) {
        onInfoListener = listener;
    }

    /**
     * An extra listener told of the surface's changes.
     */
    public void setVideoViewCallback(SurfaceHolder.Callback callback) {
        videoViewCallback = callback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // An existing player, for example one given through attachPlayer, only gets the new
        // surface. Without one, the stored source is reopened.
        if (mediaPlayer != null) {
            mediaPlayer.attachSurface(holder);
        } else {
            openVideo();
        }
        if (videoViewCallback != null) {
            videoViewCallback.surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // Playback starts only when it was requested and the surface has the video's exact size.
        // Any pending seek is done first.
        if (mediaPlayer != null && targetState == 3 && videoWidth == width && videoHeight == height) {
            if (seekWhenPrepared != 0) {
                // If the player is still not in a playback state, seekTo stores the position again
                // instead of seeking.
                seekTo(seekWhenPrepared);
            }
            start();
        }
        if (videoViewCallback != null) {
            videoViewCallback.surfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder is cleared first so that nothing attaches a destroyed surface. release(true)
        // then drops the player and the start request, so a recreated surface reopens the source
        // without playing it.
        surfaceHolder = null;
        release(true);
        if (videoViewCallback != null) {
            videoViewCallback.surfaceDestroyed(holder);
        }
    }
}
