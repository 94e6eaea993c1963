/*
 * Adapts an LgySDRMPlayer to the PlayerWrapper contract, so callers drive the DRM-capable player
 * through the same calls they use for the platform MediaPlayer. The constructor builds the player
 * from the context, server string and byte data. Every method except getPlayer forwards to it
 * while the field is non-null. Otherwise it returns a fixed fallback: -1 for int status codes, 0
 * for times and sizes, false, an empty string or null. release() clears the field, so from then on
 * every call takes the fallback path and the wrapper cannot be reopened.
 */
package com.cytavex.hss;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.LgySDRMPlayer;
import com.cytavex.splayer.SPlayerModuleInitHandler;
import com.cytavex.splayer.SPlayerPlayreadyHandler;
import com.cytavex.splayer.SPlayerVerimatrixHandler;

/**
 * Wrapper around a DRM player
 */

final class LgyDrmPlayerWrapper extends PlayerWrapper {

	/**
	 * Holds the player from construction until release(); each forwarding method checks it for
	 * null so calls after release() are harmless.
	 */
	private LgySDRMPlayer sdrmPlayer = null;
	
	public LgyDrmPlayerWrapper(final Context ctx, final String drmServer_, final byte[] drmData_) {
		// The static logging switch is set from HSSAgent.sInitializing before the player is built,
		// so it is in effect during construction; this code reads the flag only once, here.
		LgySDRMPlayer.setPRLogsEnabled(HSSAgent.sInitializing);
		sdrmPlayer = new LgySDRMPlayer(ctx, drmServer_, drmData_);
	}

	@Override
	public final Object getPlayer() {
		// Returns the raw player, or null once release() has run; a caller that casts it must
		// expect LgySDRMPlayer, not MediaPlayer.
		return sdrmPlayer;
	}
	
	@Override
	public final int open(String url_) {
		// Passes false as the player's second open argument; -1 signals that no player exists.
		return (sdrmPlayer!=null? sdrmPlayer.open(url_, false) : -1);
	}

	@Override
	public final void reset() {
		if (sdrmPlayer != null) {
			// Reset is carried out as a stop on this player, and the int result of stop() is
			// dropped because reset() returns nothing.
			sdrmPlayer.stop();
		}
	}
	
	@Override
	public final void setDisplay(SurfaceHolder holder_, int mediaWidth_,
			int mediaHeight_, int screenLayout_) {
		if (sdrmPlayer != null) {
			// All three layout arguments reach this player, whereas the native wrapper uses only
			// the holder.
			sdrmPlayer.setDisplay(holder_, mediaWidth_, mediaHeight_,
					screenLayout_);
		}
	}

	@Override
	public final void setSurface(Surface surface_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setSurface(surface_);
		}
	}

	@Override
	public final void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setOnBufferingUpdateListener(l);
		}
	}

	@Override
	public final void setOnPreparedListener(MediaPlayer.OnPreparedListener listener_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setOnPreparedListener(listener_);
		}
	}

	@Override
	public final void setOnCompletionListener(MediaPlayer.OnCompletionListener listener_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setOnCompletionListener(listener_);
		}
	}

	@Override
	public final void setOnVideoSizeChangedListener(
			MediaPlayer.OnVideoSizeChangedListener listener_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setOnVideoSizeChangedListener(listener_);
		}
	}

	@Override
	public final void setOnInfoListener(MediaPlayer.OnInfoListener listener_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setOnInfoListener(listener_);
		}
	}
	
	@Override
	public final void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setExtraInfoListener(listener_);
		}
	}

	@Override
	public final void setOnErrorListener(MediaPlayer.OnErrorListener listener_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setOnErrorListener(listener_);
		}
	}
	
	@Override
	public final void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener l) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setOnSubtitleEventListener(l);
		}
	}
	
	@Override
	public final void setCustomDRMCredentialsHandler(LgyDRMHandler customDRM) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setCustomDRMCredentialsHandler(customDRM);
		}
	}

	@Override
	public final void setCustomDataAndUrlForLicenses(byte[] customData_, String licenseServer_) {
		if (sdrmPlayer != null) {
			// Custom data and license server are handed over unchanged; with no player they are
			// silently ignored.
			sdrmPlayer.setCustomDataAndURLForLicenses(customData_, licenseServer_);
		}
	}

	@Override
	public final void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setAdaptiveStreamingListener(listener_);
		}
	}

	@Override
	public final void setScreenOnWhilePlaying(boolean screenOn) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setScreenOnWhilePlaying(screenOn);
		}
	}

	@Override
	public final void setModuleHandler(SPlayerModuleInitHandler handler_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setModuleHandler(handler_);
		}
	}

	@Override
	public final void setVerimatrixHandler(SPlayerVerimatrixHandler handler_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setVerimatrixHandler(handler_);
		}
	}

	@Override
	public final void setPlayreadyHandler(SPlayerPlayreadyHandler handler_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setPlayreadyHandler(handler_);
		}
	}

	@Override
	public final void setSubtitlesContainer(FrameLayout container) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setSubtitlesContainer(container);
		}
	}

	@Override
	public final void setVolume(float volume_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setVolume(volume_);
		}
	}

	@Override
	public final long getPosition() {
		// After release the position reads 0, while the native wrapper reports -1 in the same
		// case, so callers cannot compare the two fallbacks directly.
		return (sdrmPlayer!=null? sdrmPlayer.getPosition() : 0);
	}

	@Override
	public final boolean isPlaying() {
		return (sdrmPlayer!=null? sdrmPlayer.isPlaying() : false);
	}

	@Override
	public final void release() {
		if (sdrmPlayer != null) {
			// Release is forwarded first and the reference is cleared afterwards, so a second
			// release() call skips the forward and only reassigns null.
			sdrmPlayer.release();
		}
		sdrmPlayer = null;
	}

	@Override
	public final long getDuration() {
		return (sdrmPlayer!=null? sdrmPlayer.getDuration() : 0);
	}

	@Override
	public final int getVideoWidth() {
		return (sdrmPlayer!=null? sdrmPlayer.getVideoWidth() : 0);
	}

	@Override
	public final int getVideoHeight() {
		return (sdrmPlayer!=null? sdrmPlayer.getVideoHeight() : 0);
	}

	@Override
	public final int stop() {
		// -1 means no player; otherwise the player's own status code passes through unchanged. The
		// same holds for start() and pause().
		return (sdrmPlayer!=null? sdrmPlayer.stop() : -1);
	}

	@Override
	public final int start() {
		return (sdrmPlayer!=null? sdrmPlayer.start() : -1);
	}

	@Override
	public final long getLiveDuration() {
		return (sdrmPlayer!=null? sdrmPlayer.getLiveDuration() : 0);
	}

	@Override
	public final boolean setLivePosition(long position_) {
		return (sdrmPlayer!=null? sdrmPlayer.setLivePosition(position_) : false);
	}

	@Override
	public final boolean isLive() {
		return (sdrmPlayer!=null? sdrmPlayer.isLive() : false);
	}

	@Override
	public final long getLivePosition() {
		return (sdrmPlayer!=null? sdrmPlayer.getLivePosition() : 0);
	}

	@Override
	public final int pause() {
		return (sdrmPlayer!=null? sdrmPlayer.pause() : -1);
	}

	@Override
	public final long getLicenseEndDate() {
		return (sdrmPlayer!=null? sdrmPlayer.getLicenseEndDate() : 0);
	}

	@Override
	public final String getLicenseMessage() {
		// Unlike the codec-name getters, which fall back to an empty string, this fallback is
		// null.
		return (sdrmPlayer!=null? sdrmPlayer.getLicenseMessage() : null);
	}

	@Override
	public final boolean setPosition(long pos_) {
		return (sdrmPlayer!=null? sdrmPlayer.setPosition(pos_) : false);
	}

	@Override
	public final void setIoCallback(int route_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setIOCallback(route_);
		}
	}

	@Override
	public final boolean selectTrack(LgyTrack.TrackType trackType_, int index_) {
		return (sdrmPlayer!=null? sdrmPlayer.selectTrack(trackType_, index_) : false);
	}

	@Override
	public final int addSource(String src_) {
		return (sdrmPlayer!=null? sdrmPlayer.addSource(src_) : -1);
	}
	
	@Override
	public final long getLiveDvrWindow() {
		return (sdrmPlayer !=null ? sdrmPlayer.getLiveDVRWindow() : 0);
	}

	@Override
	public final int getSelectedTrackIndex(LgyTrack.TrackType trackType_) {
		// -1 means no selection is known, including after release.
		return (sdrmPlayer!=null? sdrmPlayer.getSelectedTrackIndex(trackType_) : -1);
	}

	@Override
	public final String getAudioCodecName() {
		return (sdrmPlayer!=null? sdrmPlayer.getAudioCodecName() : "");
	}

	@Override
	public final String getVideoCodecName() {
		return (sdrmPlayer!=null? sdrmPlayer.getVideoCodecName() : "");
	}

	@Override
	public final String getRedirectedUrl() {
		return (sdrmPlayer!=null? sdrmPlayer.getRedirectedUrl() : "");
	}

	@Override
	public final double getPictureAspectRatio() {
		// The fallback of 16/9 (about 1.778) matches the fixed value the native wrapper always
		// returns.
		return (sdrmPlayer!=null? sdrmPlayer.getPictureAspectRatio() : 16.0/9.0);
	}

	@Override
	public final double getSampleAspectRatio() {
		// The fallback 1.0 describes square pixels, so width over height equals the picture ratio.
		return (sdrmPlayer!=null? sdrmPlayer.getSampleAspectRatio() : 1.0);
	}

	@Override
	public final double getCurrentBandwidth() {
		return (sdrmPlayer!=null? sdrmPlayer.getCurrentBandwidth() : 0);
	}

	@Override
	public final com.cytavex.player.LgyTrack[] getTracks() {
		// A released wrapper returns null rather than an empty array, so callers must null-check
		// before iterating.
		return (sdrmPlayer!=null? sdrmPlayer.getTracks() : null);
	}

	@Override
	public final int getAudioDelay() {
		return (sdrmPlayer!=null? sdrmPlayer.getAudioDelay() : 0);
	}

	@Override
	public final void setAudioDelay(int audioDelay_) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setAudioDelay(audioDelay_);
		}
	}

	@Override
	public final void setAutoAdjustBluetoothDelay(boolean enable,
			int defaultValue) {
		if (sdrmPlayer != null) {
			sdrmPlayer.setAutoAdjustBluetoothDelay(enable, defaultValue);
		}
	}

}
