/*
 * Declares the one contract through which both player implementations are driven: opening,
 * display, MediaPlayer and extension listeners, DRM handlers, transport, live, track and license
 * queries. LgyDrmPlayerWrapper forwards each call to its DRM player, and NativePlayerWrapper maps
 * the subset that MediaPlayer supports and stubs the rest. Callers register listeners, call
 * open(), then use transport calls. After release() they get only fallback values.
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
 * Wrapper around the available players
 */

abstract class PlayerWrapper {

	/**
	 * Returns the underlying player as a plain Object; callers must cast to the concrete type and
	 * expect null after release().
	 */
	public abstract Object getPlayer();
	/**
	 * Returns 0 or a player status on success and -1 on failure or when no player is held.
	 */
	public abstract int open(String url_);
	public abstract void reset();
	public abstract void setDisplay(SurfaceHolder holder_, int mediaWidth_, int mediaHeight_, int screenLayout_);
	public abstract void setSurface(Surface surface_);
	public abstract void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l);
	public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener listener_);
	public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener listener_);
	public abstract void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener_);
	public abstract void setOnInfoListener(MediaPlayer.OnInfoListener listener_);
	public abstract void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener_);
	public abstract void setOnErrorListener(MediaPlayer.OnErrorListener listener_);

	public abstract void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener l);
	public abstract void setCustomDRMCredentialsHandler(LgyDRMHandler customDRM);
	public abstract void setCustomDataAndUrlForLicenses(byte[] customData_, String licenseServer_);

	public abstract void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener_);
	public abstract void setScreenOnWhilePlaying(boolean screenOn);

	public abstract void setModuleHandler(SPlayerModuleInitHandler handler_);
	public abstract void setVerimatrixHandler(SPlayerVerimatrixHandler handler_);
	public abstract void setPlayreadyHandler(SPlayerPlayreadyHandler handler_);

	public abstract void setSubtitlesContainer(FrameLayout container);

	public abstract void setVolume(float volume);
	/**
	 * Fallbacks differ between implementations after release: -1 from the native wrapper, 0 from
	 * the DRM wrapper.
	 */
	public abstract long getPosition();
	public abstract boolean isPlaying();
	/**
	 * Both implementations drop their player here, so the wrapper cannot be reused; create a new
	 * one to play again.
	 */
	public abstract void release();
	public abstract long getDuration();
	public abstract long getLiveDvrWindow();

	public abstract int getVideoWidth();
	public abstract int getVideoHeight();

	public abstract String getAudioCodecName();
	public abstract String getVideoCodecName();
	public abstract String getRedirectedUrl();
	public abstract double getPictureAspectRatio();
	public abstract double getSampleAspectRatio();

	public abstract double getCurrentBandwidth();
	public abstract com.cytavex.player.LgyTrack[] getTracks();

	public abstract int getAudioDelay();
	public abstract void setAudioDelay(int audioDelay);
	public abstract void setAutoAdjustBluetoothDelay(boolean enable, int defaultValue);


	/**
	 * Each returns -1 when no player is held; otherwise the value reflects the underlying player
	 * or 0.
	 */
	public abstract int stop();
	public abstract int start();
	public abstract int pause();

	/**
	 * True when the seek was passed to a player, false when none is held.
	 */
	public abstract boolean setPosition(long pos_);
	public abstract void setIoCallback(int route_);

	public abstract boolean selectTrack(LgyTrack.TrackType trackType_, int index_);
	public abstract int getSelectedTrackIndex(LgyTrack.TrackType trackType_);

	/**
	 * The native implementation throws UnsupportedOperationException here instead of returning a
	 * status.
	 */
	public abstract int addSource(String src_);

	/**
	 * The native implementation reports every stream as not live and returns false or 0 from this
	 * group.
	 */
	public abstract boolean setLivePosition(long position_);
	public abstract long getLivePosition();
	public abstract long getLiveDuration();
	public abstract boolean isLive();

	public abstract long getLicenseEndDate();
	public abstract String getLicenseMessage();
}
