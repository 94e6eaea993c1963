/*
 * Implements PlayerWrapper on the platform android.media.MediaPlayer, created in the constructor.
 * open() sets the data source and starts asynchronous preparation, so readiness and failures
 * arrive through the listeners; those should be registered before open(). Transport, display,
 * volume and the MediaPlayer listener calls reach the player. The DRM, subtitle, track, live,
 * codec and license calls are no-ops or return fixed defaults, and addSource throws. release()
 * clears the field, after which calls return their fallbacks.
 */
package com.cytavex.hss;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;
import com.cytavex.splayer.SPlayerPlayreadyHandler;
import com.cytavex.splayer.SPlayerVerimatrixHandler;

/**
 * Wrapper around an android native player
 */

final class NativePlayerWrapper extends PlayerWrapper {

	/**
	 * Non-null from construction until release(); every method except getPlayer checks it before
	 * use.
	 */
	private MediaPlayer mediaPlayer = null;
	
	public NativePlayerWrapper() {
		mediaPlayer = new MediaPlayer();
	}

	@Override
	public final Object getPlayer() {
		return mediaPlayer;
	}

	@Override
	public final int open(String url_) {
		if (mediaPlayer != null) {
			HSSLog.d("NativePlayerWrapper", "opening "+url_+" with native player");
			try {
				// Any exception from setting the source, such as an I/O or state error, is printed
				// and turned into -1, and preparation is not attempted.
				mediaPlayer.setDataSource(url_);
			} catch (Exception  e) {
				e.printStackTrace();
				return -1;
			}

			HSSLog.d("NativePlayerWrapper", "prepare native player async");
			
			// prepareAsync returns at once, so 0 only means preparation began; the prepared or
			// error outcome comes later through the registered listeners.
			mediaPlayer.prepareAsync();
			return 0;
		}

		return -1;
	}

	@Override
	public final void reset() {
		if (mediaPlayer != null) {
			// MediaPlayer.reset returns the player to its idle state, which lets open() set a new
			// data source afterwards.
			mediaPlayer.reset();
		}
	}
	
	@Override
	public final void setVolume(float volume_) {
		if (mediaPlayer != null) {
			// The single volume is applied equally to the left and right channels.
			mediaPlayer.setVolume(volume_, volume_);
		}
	}	

	@Override
	public final long getPosition() {
		if (mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		} else {
			// -1 marks a released player here, while the DRM wrapper returns 0 in the same case.
			return -1;
		}
	}

	@Override
	public final boolean isPlaying() {
		return (mediaPlayer!=null? mediaPlayer.isPlaying() : false);
	}

	@Override
	public final void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// The field is cleared only inside the check, so calling release() twice does nothing
			// the second time.
			mediaPlayer = null;
		}
	}

	@Override
	public final long getDuration() {
		return (mediaPlayer!=null? mediaPlayer.getDuration() : 0);
	}

	@Override
	public final int getVideoWidth() {
		return (mediaPlayer!=null? mediaPlayer.getVideoWidth() : 0);
	}

	@Override
	public final int getVideoHeight() {
		return (mediaPlayer!=null? mediaPlayer.getVideoHeight() : 0);
	}

	@Override
	public final void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		if (mediaPlayer != null) {
			mediaPlayer.setOnBufferingUpdateListener(l);
		}
	}

	@Override
	public final void setOnPreparedListener(MediaPlayer.OnPreparedListener listener_) {
		if (mediaPlayer != null) {
			mediaPlayer.setOnPreparedListener(listener_);
		}
	}

	@Override
	public final void setOnCompletionListener(MediaPlayer.OnCompletionListener listener_) {
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(listener_);
		}
	}

	@Override
	public final void setOnVideoSizeChangedListener(
			MediaPlayer.OnVideoSizeChangedListener listener_) {
		if (mediaPlayer != null) {
			mediaPlayer.setOnVideoSizeChangedListener(listener_);
		}
	}

	@Override
	public final void setOnInfoListener(MediaPlayer.OnInfoListener listener_) {
		if (mediaPlayer != null) {
			mediaPlayer.setOnInfoListener(listener_);
		}
	}

	@Override
	public final void setOnErrorListener(MediaPlayer.OnErrorListener listener_) {
		if (mediaPlayer != null) {
			mediaPlayer.setOnErrorListener(listener_);
		}
	}

	@Override
	public final int stop() {
		if (mediaPlayer != null) {
			// 0 only says a player existed; a call in an invalid MediaPlayer state raises an
			// IllegalStateException rather than yielding a status code. The same holds for start()
			// and pause().
			mediaPlayer.stop();
			return 0;
		}
		return -1;
	}

	@Override
	public final int start() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
			return 0;
		}
		return -1;
	}

	@Override
	public final int pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			return 0;
		}
		return -1;
	}

	@Override
	public final boolean setPosition(long pos_) {
		if (mediaPlayer != null) {
			// seekTo takes int milliseconds, so the long is narrowed; positions up to
			// Integer.MAX_VALUE (2147483647 ms) pass unchanged.
			mediaPlayer.seekTo((int)pos_);
			return true;
		}
		return false;
	}

	@Override
	public final void setDisplay(SurfaceHolder holder_, int mediaWidth_,
			int mediaHeight_, int screenLayout_) {
		if (mediaPlayer != null) {
			// Only the holder is used; media width, height and screen layout are ignored by this
			// player.
			mediaPlayer.setDisplay(holder_);
		}
	}

	@Override
	public final void setSurface(Surface surface_) {
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface_);
		}
	}

	@Override
	public final int addSource(String src_) {
		// Throws instead of returning -1, so callers must catch the exception or avoid this call
		// on the native wrapper.
		throw new UnsupportedOperationException("Cannot add extra source with Android native player");
	}

	@Override
	public final void setScreenOnWhilePlaying(boolean screenOn_) {
		if (mediaPlayer != null) {
			mediaPlayer.setScreenOnWhilePlaying(screenOn_);
		}
	}

	/**
	 * Audio delay is not supported here; the value is discarded and getAudioDelay() keeps
	 * returning 0.
	 */
	@Override
	public final void setAudioDelay(int audioDelay_) {
	}

	@Override
	public final void setAutoAdjustBluetoothDelay(boolean enable,
			int defaultValue) {
	}

	@Override
	public final long getLiveDvrWindow() {
		// No live DVR window exists for this player, so 0 is returned regardless of the stream.
		return 0;
	}

	@Override
	public final boolean selectTrack(LgyTrack.TrackType trackType_, int index_) {
		// Track selection is unsupported; false tells the caller nothing changed.
		return false;
	}

	@Override
	public final int getSelectedTrackIndex(LgyTrack.TrackType trackType_) {
		return -1;
	}

	@Override
	public final String getAudioCodecName() {
		return "";
	}

	@Override
	public final String getVideoCodecName() {
		return "";
	}

	@Override
	public final String getRedirectedUrl() {
		return "";
	}

	@Override
	public final double getPictureAspectRatio() {
		// A fixed 16:9 regardless of the media; getVideoWidth and getVideoHeight give the real
		// decoded size.
		return 16.0/9.0;
	}

	@Override
	public final double getSampleAspectRatio() {
		return 1.0;
	}

	@Override
	public final double getCurrentBandwidth() {
		return 0;
	}

	@Override
	public final com.cytavex.player.LgyTrack[] getTracks() {
		// No track list is available, so callers get null, the same as a released DRM wrapper.
		return null;
	}

	@Override
	public final int getAudioDelay() {
		return 0;
	}
	
	@Override
	public final void setCustomDRMCredentialsHandler(LgyDRMHandler customDRM) {
	}

	@Override
	public final void setCustomDataAndUrlForLicenses(byte[] customData_, String licenseServer_) {
	}

	@Override
	public final void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener_) {
	}

	@Override
	public final void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener_) {
	}

	@Override
	public final void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener l) {
	}

	@Override
	public final void setModuleHandler(SPlayerModuleInitHandler handler_) {
	}

	@Override
	public final void setVerimatrixHandler(SPlayerVerimatrixHandler handler_) {
	}

	@Override
	public final void setPlayreadyHandler(SPlayerPlayreadyHandler handler_) {
	}

	@Override
	public final void setSubtitlesContainer(FrameLayout container) {
	}

	@Override
	public final void setIoCallback(int route_) {
	}

	@Override
	public final boolean setLivePosition(long position_) {
		return false;
	}

	@Override
	public final boolean isLive() {
		// Every stream is treated as non-live, so the live position and duration getters below
		// return 0.
		return false;
	}

	@Override
	public final long getLivePosition() {
		return 0;
	}

	@Override
	public final long getLiveDuration() {
		return 0;
	}

	@Override
	public final long getLicenseEndDate() {
		return 0;
	}

	@Override
	public final String getLicenseMessage() {
		// No license information exists without DRM; null matches the DRM wrapper's released
		// fallback.
		return null;
	}
}
