/*
 * Adapts a streaming player superclass to the app's Player interface. Callers set a source first:
 * a media URI, with an optional alternate URL and key data, or a download id. Then they register
 * listeners and call openSource, which picks the open call that matches the stored source.
 * Listener setters wrap the app's listeners in adapters, and each adapter passes this wrapper on
 * in place of the raw engine. Several adapters read package fields here directly, such as
 * alternateUrl, downloadId, lastPosition, isLive and the stored listeners.
 */
package tv.talbetro.talbetro.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.cytavex.hss.HSSPlayer;

import java.io.IOException;

public class HssMediaPlayer extends HSSPlayer implements tv.talbetro.talbetro.player.Player {
    private String dataUri;
    private String keyData;
    String alternateUrl;
    /**
     * A value of -1 means no download source is set. openSource and ErrorAdapter both check for
     * it.
     */
    long downloadId = -1;
    /**
     * Updated only by getCurrentPosition. ErrorAdapter compares it with a current position of 0 to
     * spot a download that has ended.
     */
    long lastPosition;
    InfoListener infoListener;
    /**
     * Set at open when no alternate URL is given. InfoAdapter also sets it when info code 514
     * arrives. BufferingAdapter turns percents into buffering events only while it is true.
     */
    boolean isLive;
    int bufferPercent;
    BufferingListener bufferingListener;
    CompletionListener completionListener;


    public HssMediaPlayer(Context context) {
        super(context);
        // Buffering updates are wired in the constructor because bufferPercent has to stay current
        // even if no buffering listener is ever set.
        setOnBufferingUpdateListener(new BufferingAdapter(this));
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    @Override
    public int getCurrentPosition() {
        // Records the position as a side effect, which the download end check in ErrorAdapter
        // depends on.
        lastPosition = getPosition();
        return (int) getPosition();
    }

    @Override
    public long getDurationMs() {
        return getDuration();
    }

    @Override
    public void pausePlayback() {
        pause();
    }

    @Override
    public void stopPlayback() {
        stop();
    }

    @Override
    public void openSource() {
        // Computed before any open call, and InfoAdapter may later set it to true for alternate
        // URL streams.
        isLive = (alternateUrl == null);
        try {
            if (false) {
                throw (IOException) null;
            }
            // A media URI wins over a download id. With an alternate URL, the key data is passed
            // as bytes in the platform default charset, or null when unset. If neither source is
            // set, nothing is opened.
            if (dataUri != null) {
                if (alternateUrl != null) {
                    openStreamURL(dataUri, alternateUrl, keyData != null ? keyData.getBytes() : null);
                } else {
                    openStreamURL(dataUri);
                }
            } else if (downloadId != -1) {
                openDownload(downloadId);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(int ms) {
        setPosition(ms);
    }

    @Override
    public void setKeyData(String keyData) {
        this.keyData = keyData;
    }

    @Override
    public void startPlayback() {
        start();
    }

    @Override
    public int getAudioSessionId() {
        // Always returns 0, whatever the state of the stream.
        return 0;
    }

    @Override
    public void setDownloadSource(Context context, long downloadId) {
        this.downloadId = downloadId;
    }

    @Override
    public void setAudioStream(int streamType) {
        // noop
    }

    @Override
    public void setBufferSize(int bufferSize) {
        // noop
    }

    @Override
    public void setMediaUri(Context context, Uri uri) {
        this.dataUri = uri.toString();
    }

    @Override
    public void setAlternateUrl(String alternateUrl) {
        this.alternateUrl = alternateUrl;
    }

    @Override
    public void attachSurface(SurfaceHolder surfaceHolder) {
        this.setDisplay(surfaceHolder, 0, 0, 0);
    }

    @Override
    public void setPreparedListener(PreparedListener preparedListener) {
        this.setOnPreparedListener(new PreparedAdapter(this, preparedListener));
    }

    @Override
    public void setVideoSizeListener(VideoSizeListener listener) {
        this.setOnVideoSizeChangedListener(new VideoSizeAdapter(this, listener));
    }

    @Override
    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
        // Stored on this object because both CompletionAdapter and ErrorAdapter call it. It has to
        // be set before playback can complete or fail.
        this.setOnCompletionListener(new CompletionAdapter(this));
    }

    @Override
    public void setErrorListener(ErrorListener errorListener) {
        this.setOnErrorListener(new ErrorAdapter(this, errorListener));
    }

    @Override
    public void setInfoListener(InfoListener infoListener) {
        this.infoListener = infoListener;
        // Stored here because InfoAdapter and BufferingAdapter both call it without a null check.
        this.setOnInfoListener(new InfoAdapter(this));
    }

    @Override
    public void setBufferingListener(BufferingListener bufferingListener) {
        // Only stored, and BufferingAdapter checks it for null on each update.
        this.bufferingListener = bufferingListener;
    }
}
