package com.cytavex.hss;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadStatus;
import com.cytavex.player.LgyTrack;

import java.io.IOException;

/**
 * Player of the SDK. Clear streams play through the Android MediaPlayer; protected streams
 * (licence data given) and downloads need an initialized HSSAgent, an allowed device (root,
 * fingerprint, TV-out) and valid rights, and protected streams play through the DRM player.
 * A refused open is reported to the OnErrorListener with what = MEDIA_ERROR_UNKNOWN and extra =
 * the matching HSSDownloadError type.
 */
public class HSSPlayer {
	private final Context context;
	private PlayerWrapper player;
	private SurfaceHolder holder;
	private int mediaWidth, mediaHeight, screenLayout;
	private boolean screenOn;
	private MediaPlayer.OnBufferingUpdateListener bufferingListener;
	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnErrorListener errorListener;
	private MediaPlayer.OnInfoListener infoListener;

	public HSSPlayer(Context context) {
		this.context = context;
	}

	/** Opens a clear stream. */
	public void openStreamURL(String url) throws IOException {
		open(url, null, null);
	}

	/**
	 * Opens a stream; with key data it is a protected stream and the key data is the licence
	 * custom data. The alternate url is opened when the main one cannot be.
	 */
	public void openStreamURL(String url, String alternateUrl, byte[] keyData) throws IOException {
		open(url, alternateUrl, keyData);
	}

	/** Opens a finished download from its local files, if its rights are valid. */
	public void openDownload(long downloadId) throws IOException {
		// Downloads pass the same device checks as protected streams, even though they play
		// through the native wrapper. A refused check has already notified the error listener.
		if (!allowed())
			return;
		HSSDownload d = HSSDownloadManager.getInstance().getDownload(downloadId);
		// A missing or unfinished download is reported to the error listener as FILE_MISSING, not
		// thrown.
		if (d == null || d.getStatus() != HSSDownloadStatus.STATUS_FINISHED) {
			refuse(HSSDownloadError.HSS_DOWNLOAD_ERROR_FILE_MISSING, "download " + downloadId + " is not complete");
			return;
		}
		// Null rights are not checked; playback is refused only when rights exist and are no
		// longer valid.
		if (d.getRights() != null && !d.getRights().isValid()) {
			refuse(HSSDownloadError.HSS_DOWNLOAD_ERROR_LICENSE_EXPIRED, "download " + downloadId + " has expired");
			return;
		}
		// No alternate url is given for a local path, so a failed open throws IOException.
		start(new NativePlayerWrapper(), HSSDownloadManager.getInstance().getLocalPath(d), null);
	}

	private void open(String url, String alternateUrl, byte[] keyData) throws IOException {
		// Clear streams skip allowed() entirely, so they play even with an uninitialized agent or
		// on a rooted device.
		if (keyData == null) {
			start(new NativePlayerWrapper(), url, alternateUrl);
			return;
		}
		if (!allowed())
			return;
		// Only the PlayReady permission is consulted for protected streams.
		if (!HSSAgent.getInstance().isPlayreadyAllowed()) {
			refuse(HSSDownloadError.HSS_DOWNLOAD_ERROR_DRM_NOT_SUPPORTED, "no DRM agent allowed for protected streams");
			return;
		}
		// The key data becomes the licence custom data. The credentials handler is set before
		// start, so it is in place when the url is opened.
		LgyDrmPlayerWrapper drm = new LgyDrmPlayerWrapper(context, null, keyData);
		drm.setCustomDRMCredentialsHandler(LgyDRMHandler.getInstance());
		start(drm, url, alternateUrl);
	}

	/** The licence, device and output checks a protected playback needs. */
	private boolean allowed() {
		// The checks run in this order and stop at the first failure, so each open reports at most
		// one error.
		if (!HSSAgent.isInitialized()) {
			refuse(HSSDownloadError.HSS_DOWNLOAD_ERROR_DRM_AGENT, "HSS is not initialized");
			return false;
		}
		HSSAgent agent = HSSAgent.getInstance();
		if (HSSAgent.isRooted() && !agent.isRootAllowed()) {
			refuse(HSSDownloadError.HSS_DOWNLOAD_ERROR_DEVICE_BLOCKED, "playback is not allowed on a rooted device");
			return false;
		}
		if (!SecurityManager.getInstance().isFingerprintValid()) {
			refuse(HSSDownloadError.HSS_DOWNLOAD_ERROR_FINGERPRINT, "device fingerprint is not valid");
			return false;
		}
		TvOutHelper tv = TvOutHelper.getInstance();
		// TV output is refused only when the agent forbids it and HDMI or TV-out is currently
		// active.
		if (!agent.isTVOutputAllowed() && (tv.isHdmiActive() || tv.isTvOutEnabled())) {
			refuse(HSSDownloadError.HSS_DOWNLOAD_ERROR_DEVICE_BLOCKED, "TV output is not allowed");
			return false;
		}
		return true;
	}

	/**
	 * The listener is read once, at call time. It is then called on the main thread with a null
	 * MediaPlayer, so listeners must accept mp == null.
	 */
	private void refuse(final int type, String message) {
		HSSLog.e("HSSPlayer", message);
		final MediaPlayer.OnErrorListener l = errorListener;
		if (l != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					l.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, type);
				}
			});
	}

	private void start(PlayerWrapper wrapper, String url, String alternateUrl) throws IOException {
		// The previous player is released first. If both urls fail to open, the IOException leaves
		// player set to the new wrapper.
		release();
		player = wrapper;
		// Listeners, screen-on flag and display are kept in fields, so values set before an open
		// are applied to every new wrapper here.
		player.setOnBufferingUpdateListener(bufferingListener);
		player.setOnPreparedListener(preparedListener);
		player.setOnVideoSizeChangedListener(videoSizeListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		player.setOnInfoListener(infoListener);
		player.setScreenOnWhilePlaying(screenOn);
		if (holder != null)
			player.setDisplay(holder, mediaWidth, mediaHeight, screenLayout);
		// A negative result from open means failure. The alternate url is tried only after the
		// main one fails.
		if (player.open(url) < 0 && (alternateUrl == null || player.open(alternateUrl) < 0))
			throw new IOException("could not open " + url);
	}

	public void setDisplay(SurfaceHolder holder, int mediaWidth, int mediaHeight, int screenLayout) {
		this.holder = holder;
		this.mediaWidth = mediaWidth;
		this.mediaHeight = mediaHeight;
		this.screenLayout = screenLayout;
		if (player != null)
			player.setDisplay(holder, mediaWidth, mediaHeight, screenLayout);
	}

	public void start() {
		if (player != null)
			player.start();
	}

	public void stop() {
		if (player != null)
			player.stop();
	}

	public void pause() {
		if (player != null)
			player.pause();
	}

	public long getPosition() {
		return player != null ? player.getPosition() : 0;
	}

	public void setPosition(long position) {
		if (player != null)
			player.setPosition(position);
	}

	public long getDuration() {
		return player != null ? player.getDuration() : 0;
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public int getVideoWidth() {
		return player != null ? player.getVideoWidth() : 0;
	}

	public int getVideoHeight() {
		return player != null ? player.getVideoHeight() : 0;
	}

	/** Tracks of the open stream, or none. */
	public LgyTrack[] getTracks() {
		// Never returns null; no player or no tracks gives an empty array.
		LgyTrack[] tracks = player != null ? player.getTracks() : null;
		return tracks != null ? tracks : new LgyTrack[0];
	}

	public boolean selectTrack(LgyTrack.TrackType type, int index) {
		return player != null && player.selectTrack(type, index);
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		this.screenOn = screenOn;
		if (player != null)
			player.setScreenOnWhilePlaying(screenOn);
	}

	public void reset() {
		if (player != null)
			player.reset();
	}

	public void release() {
		if (player != null)
			player.release();
		// Cleared even when already null, so calling release twice does nothing more.
		player = null;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		bufferingListener = l;
		if (player != null)
			player.setOnBufferingUpdateListener(l);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
		if (player != null)
			player.setOnPreparedListener(l);
	}

	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
		videoSizeListener = l;
		if (player != null)
			player.setOnVideoSizeChangedListener(l);
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		completionListener = l;
		if (player != null)
			player.setOnCompletionListener(l);
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		errorListener = l;
		if (player != null)
			player.setOnErrorListener(l);
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		infoListener = l;
		if (player != null)
			player.setOnInfoListener(l);
	}
}
