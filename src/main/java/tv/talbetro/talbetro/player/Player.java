/*
 * Defines the playback contract the app uses: source setup, surface attachment, listener
 * registration, playback control and state queries. A source can be a media URI with an optional
 * alternate URL and key data, or a download id. Each nested listener receives the Player itself,
 * so callers can query or control playback without knowing the engine behind it.
 */
package tv.talbetro.talbetro.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

public interface Player {
    // for download playback
    public void setDownloadSource(Context context, long downloadId);
    public void setMediaUri(Context context, Uri uri);
    public void attachSurface(SurfaceHolder surfaceHolder);
    public void setAlternateUrl(String url);
    public void setBufferingListener(BufferingListener listener);
    public void setCompletionListener(CompletionListener listener);
    public void setErrorListener(ErrorListener listener);
    public void setInfoListener(InfoListener listener);
    public void setPreparedListener(PreparedListener listener);
    public void setVideoSizeListener(VideoSizeListener listener);
    public void setKeyData(String keyData);
    public void setAudioStream(int streamType);
    public void setBufferSize(int bufferSize);
    public void setScreenOnWhilePlaying(boolean b);
    public void startPlayback();
    public int getAudioSessionId();
    public int getBufferPercentage();
    public int getCurrentPosition();
    public int getVideoHeight();
    public int getVideoWidth();
    public long getDurationMs();
    public void pausePlayback();
    public boolean isPlaying();
    public void stopPlayback();
    /**
     * In HssMediaPlayer this opens whatever source was set earlier, so the source setters have to
     * be called before it.
     */
    public void openSource();
    public void release();
    public void reset();
    /**
     * The position is in milliseconds, and HssMediaPlayer passes it straight to the engine.
     */
    public void seekTo(int ms);

    /**
     * HssMediaPlayer reports the engine's raw percent here on every update.
     */
    public interface BufferingListener {
        public void onBuffering(Player player, int percent);
    }

    public interface CompletionListener {
        public void onCompletion(Player player);
    }

    /**
     * HssMediaPlayer returns this listener's result to the engine, except for the download end
     * case, which it handles as completion.
     */
    public interface ErrorListener {
        // return true if error is processed
        public boolean onError(Player player, int what, int extra);
    }

    /**
     * For live streams HssMediaPlayer also sends the buffering start and end info codes here,
     * derived from the buffer percent.
     */
    public interface InfoListener {
        // return true if info is processed
        public boolean onInfo(Player player, int what, int extra);
    }

    public interface PreparedListener {
        public void onPrepared(Player player);
    }

    public interface VideoSizeListener {
        public void onVideoSizeChanged(Player player, int width, int height);
    }

}
