/*
 * Wraps an ExoPlayer SimpleExoPlayer behind the app's Player interface, giving MediaPlayer-style
 * controls and listener callbacks. The constructor prepares the bandwidth meter, adaptive track
 * selector and load control. setAlternateUrl and setKeyData are optional and must come before
 * setMediaUri when DRM is used. setMediaUri picks a media source from the URI's content type and
 * builds a fresh player with listeners; attachSurface and openSource then give it a surface,
 * prepare it and start it. The inner PlayerListener turns ExoPlayer events into the app's listener
 * calls, and the getters that read the player return 0 or false while none exists.
 */
package tv.talbetro.talbetro.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;

import tv.talbetro.talbetro.R;

public class VideoPlayer implements Player {

    /**
     * Null until setMediaUri and again after release or reset; the public methods other than
     * openSource check for null first.
     */
    private SimpleExoPlayer player;
    private DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;

    private String userAgent;
    private MediaSource mediaSource;
    private BandwidthMeter bandwidthMeter;
    private DefaultTrackSelector trackSelector;
    private DefaultLoadControl loadControl;
    /**
     * Set through setAlternateUrl; a non-null value makes setMediaUri build a DRM session manager.
     */
    private String licenseUrl;

    /**
     * Last state that PlayerListener saw, starting at IDLE; it is used to report onPrepared only
     * when the state enters READY.
     */
    private int playbackState;
    /**
     * Only stored by setAudioStream and returned by getAudioSessionId; nothing in this class hands
     * it to the player.
     */
    private int audioSessionId;

    private PreparedListener readyListener;
    private VideoSizeListener videoSizeListener;
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private InfoListener infoListener;

    /**
     * One instance serves both as event listener and as video listener, and it is reused for every
     * player that setMediaUri builds.
     */
    private PlayerListener playerListener = new PlayerListener();
    private AdaptiveMediaSourceEventListener sourceListener = new AdaptiveSourceAdapter(this);
    private ExtractorMediaSource.EventListener extractorListener = new ExtractorSourceAdapter(this);
    /**
     * Sent with license requests; if setKeyData was never called, the "customdata" entry is null.
     */
    private String customData;

    private static final CookieManager cookieManager = new CookieManager();

    static {
        // Only cookies set by the server that actually answered are kept; the manager is shared by
        // every instance and installed process-wide in setMediaUri.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Building the player is deferred to setMediaUri, because the DRM session manager must exist
     * before ExoPlayerFactory is called.
     */
    public VideoPlayer(Context context) {
        // The user agent is built from the app_name resource and is used both for media data
        // sources and for DRM license requests.
        userAgent = Util.getUserAgent(context, context.getResources().getString(R.string.app_name));
        bandwidthMeter = new DefaultBandwidthMeter();
        trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));
        // Allocations are 64 * 1024 = 65536 bytes; the buffer is kept between 10000 and 120000 ms,
        // and playback needs 2500 ms buffered to start and 5000 ms after a rebuffer.
        loadControl = new DefaultLoadControl(new DefaultAllocator(true, 64 * 1024), 10000, 120000, 2500, 5000);

        // Starting at IDLE means the first READY reported by any player counts as a transition and
        // fires onPrepared.
        playbackState = ExoPlayer.STATE_IDLE;
    }

    @Override
    public void startPlayback() {
        // Playback starts once enough is buffered, not necessarily at once; with no player this
        // does nothing.
        if (player != null) player.setPlayWhenReady(true);
    }

    @Override
    public int getAudioSessionId() {
        return audioSessionId;
    }

    @Override
    public int getBufferPercentage() {
        if (player != null) return player.b();
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // The long position in ms is cast to int, which wraps past Integer.MAX_VALUE ms, about
        // 24.8 days.
        if (player != null) return (int) player.getCurrentPosition();
        return 0;
    }

    @Override
    public int getVideoHeight() {
        if (player != null && player.l() != null) return player.l().k;
        return 0;
    }

    @Override
    public int getVideoWidth() {
        if (player != null && player.l() != null) return player.l().j;
        return 0;
    }

    @Override
    public long getDurationMs() {
        // ExoPlayer's value is passed through unchanged, including its unknown-duration marker
        // while the duration is not yet known.
        if (player != null) return player.getDuration();
        return 0;
    }

    @Override
    public void pausePlayback() {
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.a();
    }

    @Override
    public void stopPlayback() {
        // The player and the stored mediaSource are kept, so openSource can prepare the same
        // source again.
        if (player != null) player.stop();
    }

    @Override
    public void openSource() {
        // Only valid after setMediaUri; before it, or after release/reset, player is null and
        // this throws.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }

    @Override
    public void release() {
        // Listeners are cleared before teardown so no callback reaches the caller while the player
        // shuts down.
        readyListener = null;
        videoSizeListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;

        if (player != null) {
            player.b((ExoPlayer.EventListener) playerListener);
            player.b((SimpleExoPlayer.VideoListener) null);
            player.release();
        }

        // mediaSource, trackSelector, loadControl and drmSessionManager survive here, so a later
        // setMediaUri can build a working player again.
        player = null;
    }

    /**
     * Unlike release, this also drops the track selector and load control; setMediaUri then
     * hands nulls to the factory, so a new VideoPlayer is needed to play again.
     */
    @Override
    public void reset() {
        readyListener = null;
        videoSizeListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        mediaSource = null;
        trackSelector = null;
        loadControl = null;
        drmSessionManager = null;

        if (player != null) {
            player.b((ExoPlayer.EventListener) playerListener);
            player.b((SimpleExoPlayer.VideoListener) null);
            player.release();
        }

        player = null;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOnWhilePlaying) {
    }

    @Override
    public void seekTo(int time) {
        // The int time in ms is widened to long for ExoPlayer.
        if (player != null) player.seekTo(time);
    }

    @Override
    public void setAudioStream(int sessionId) {
        this.audioSessionId = sessionId;
    }

    @Override
    public void setBufferSize(int strategy) {
        if (player != null) player.b(strategy);
    }

    @Override
    public void setMediaUri(Context context, Uri uri) {

        // Installed only if it is not already the default, so repeated calls cost nothing, but any
        // other CookieHandler set elsewhere in the process is replaced.
        if (CookieHandler.getDefault() != cookieManager) CookieHandler.setDefault(cookieManager);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
        // The query string is cut off first so the extension is at the end:
        // ".../master.m3u8?token=x" becomes ".../master.m3u8" and is inferred as HLS.
        int type = Util.inferContentType(uri.toString().split("\\?")[0]);

        // mediaSource is overwritten on each call, so openSource always prepares the source chosen
        // by the latest setMediaUri.
        switch (type) {
            case C.TYPE_OTHER:
                // new Handler() binds event delivery to the calling thread's Looper, so
                // setMediaUri must run on a thread that has one, such as the main thread.
                mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), new Handler(), extractorListener);
                break;
            case C.TYPE_DASH:
                // All three adaptive formats report through the same sourceListener; only
                // progressive files use extractorListener.
                mediaSource = new DashMediaSource(uri, dataSourceFactory, new DefaultDashChunkSource.Factory(dataSourceFactory), new Handler(), sourceListener);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource(uri, dataSourceFactory, new Handler(), sourceListener);
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource(uri, dataSourceFactory, new DefaultSsChunkSource.Factory(dataSourceFactory), new Handler(), sourceListener);
                break;
        }

        // A license URL switches on DRM; customData is sent with every license request under the
        // key "customdata", so setKeyData must be called before this.
        if (licenseUrl != null) {
            try {
                HashMap<String, String> data = new HashMap<>();
                data.put("customdata", customData);
                HttpMediaDrmCallback drm = new HttpMediaDrmCallback(licenseUrl, new DefaultHttpDataSourceFactory(userAgent),data);
                drmSessionManager = new DefaultDrmSessionManager<FrameworkMediaCrypto>(C.d,FrameworkMediaDrm.newInstance(C.d),drm,null,null,null);
            } catch (UnsupportedDrmException e) {
                e.printStackTrace();
            }
        } else drmSessionManager = null;

        // Each call builds a new player, first releasing one already held by this object.
        if (player != null) {
            player.b((ExoPlayer.EventListener) playerListener);
            player.b((SimpleExoPlayer.VideoListener) null);
            player.release();
        }
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl, drmSessionManager);
        // Listeners are added again because each call creates a brand-new player.
        addListeners();
    }
    @Override
    public void setKeyData(String licenseData){
        // Read only when setMediaUri builds the DRM callback, so a change made afterwards affects
        // only the next setMediaUri.
        customData =licenseData;
    }

    @Override
    public void setDownloadSource(Context context, long contentId) {
        // This player plays only streams given by URI; any downloaded-content request fails here.
        throw new IllegalStateException("Cannot play downloaded videos on this player");
    }

    @Override
    public void setAlternateUrl(String licenseUrl){this.licenseUrl = licenseUrl;}

    @Override
    public void attachSurface(SurfaceHolder holder) {
        // The surface goes only to the current player; a later setMediaUri builds a player without
        // it, so attachSurface must be called again.
        if (player != null) player.b(holder);
    }

    /**
     * Assumes player is non-null; setMediaUri calls this right after building it.
     */
    private void addListeners() {
        player.b((SimpleExoPlayer.VideoListener) playerListener);
        player.a((ExoPlayer.EventListener) playerListener);
    }

    @Override
    public void setPreparedListener(PreparedListener listener) {
        // Listeners are read when each callback happens, so they may be set before or after
        // setMediaUri; release and reset clear them.
        this.readyListener = listener;
    }

    @Override
    public void setVideoSizeListener(VideoSizeListener listener) {
        this.videoSizeListener = listener;
    }

    @Override
    public void setBufferingListener(BufferingListener listener) {
    }

    @Override
    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setInfoListener(InfoListener listener) {
        this.infoListener = listener;
    }

    /**
     * Reads the outer listener fields each time a callback arrives, so a null listener simply
     * skips that event.
     */
    private class PlayerListener implements ExoPlayer.EventListener, SimpleExoPlayer.VideoListener {

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Loading on maps to MediaPlayer's BUFFERING_START info code and loading off to
            // BUFFERING_END, both with extra 0.
            if (infoListener == null) return;
            if (isLoading) infoListener.onInfo(VideoPlayer.this, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            else infoListener.onInfo(VideoPlayer.this, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            // The check uses the previous state: READY reported again after a play or pause change
            // gives no second onPrepared, but READY, then BUFFERING, then READY fires it again
            // because playbackState was BUFFERING.
            if (state == ExoPlayer.STATE_READY && playbackState != ExoPlayer.STATE_READY && readyListener != null)
                readyListener.onPrepared(VideoPlayer.this);
            // Fires on every ENDED report; there is no transition check as there is for READY.
            if (state == ExoPlayer.STATE_ENDED && completionListener != null)
                completionListener.onCompletion(VideoPlayer.this);
            // Updated after both checks so that the next comparison sees this state as the
            // previous one.
            playbackState = state;
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (errorListener != null) {
                // errors of type 1 are reported with the fixed code 258
                if (error.a == 1)
                    errorListener.onError(VideoPlayer.this, 258, 0);
                else errorListener.onError(VideoPlayer.this, error.a, 0);
            }
        }

        @Override
        public void onPositionDiscontinuity() {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Rotation and pixel aspect ratio are dropped; the listener receives only the raw
            // width and height.
            if (videoSizeListener != null) videoSizeListener.onVideoSizeChanged(VideoPlayer.this, width, height);
        }

        @Override
        public void onRenderedFirstFrame() {
            // MEDIA_INFO_VIDEO_RENDERING_START exists from API 17, so older devices get no
            // first-frame notice.
            if (infoListener != null && Build.VERSION.SDK_INT >= 17)
                infoListener.onInfo(VideoPlayer.this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }
    }

}
