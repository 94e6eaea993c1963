package com.cytavex.player;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * LgyPlayer - video player API
 */
public class LgyPlayer implements SurfaceHolder.Callback
{
	//  -=-=-=-=- Public constants -=-=-=-=-=- 
	
	/** Unknown error */
	public final static int ERROR_UNKNOWN 				= 1;
	/** I/O error (local file, network connection, etc.) */
	public final static int ERROR_FILE_IO 				= 2;
	/** Format of media container or codec could not be read */
	public final static int ERROR_FORMAT_UNKNOWN 	= 3;
	/** Codec can not be read */
	public final static int ERROR_CODEC_UNKNOWN 	= 4;
	/** Player not initialized */
	public final static int ERROR_NOT_INITIALIZED = 5;
	/** Player not prepared */
	public final static int ERROR_NOT_PREPARED    = 6;
	/** Player not playing */
	public final static int ERROR_NOT_PLAYING     = 7;
	/** DRM error */
	public final static int ERROR_DRM       			= 8;

	/** Could not find suitable decryption module for DRM data */
	public final static int ERROR_DRM_NO_HANDLER       					= 1;
	/** Could not open DRM session */
	public final static int ERROR_DRM_OPEN_SESSION     					= 2;
	/** Decryption failed */
	public final static int ERROR_DRM_DECRYPT         					= 3;
	/** DRM data contains too many schemes */
	public final static int ERROR_DRM_TOO_MANY_SCHEMES 				  = 4;
	/** DRM data contains schemes unsupported by this device*/
	public final static int ERROR_DRM_UNSUPPORTED_SCHEME         = 5;
	/** FFmpeg library has been modified */
	public final static int ERROR_DRM_FFMPEG_MODIFIED					  = 6;
	/** Error initializing DRM agent */
	public final static int ERROR_DRM_AGENT_INITIALIZATION_FAILED	= 7;
	/** Could not establish connection to license server */
	public final static int ERROR_DRM_LICENSE_REQUEST_CONNECTION_FAILED = 8;
	/** License server returned an invalid response */
	public final static int ERROR_DRM_LICENSE_REQUEST_RESPONSE_ERROR 		= 9;
	/** License data format is invalid */
	public final static int ERROR_DRM_LICENSE_FORMAT_INVALID	= 10;
	/** License has expired */
	public final static int ERROR_DRM_LICENSE_EXPIRED			  = 11;
	/** License key does not match content */
	public final static int ERROR_DRM_LICENSE_KEY_MISMATCH		= 12;
	/** License constraints are not met */
	public final static int ERROR_DRM_LICENSE_CONSTRAINTS		  = 13;
	/** Invalid DRM init data */
	public final static int ERROR_DRM_INVALID_INIT_DATA	      = 14;
	/** DRM certificates are missing */
	public final static int ERROR_DRM_MISSING_CERTIFICATES	  = 15;
	/** The device was detected as rooted */
	public final static int ERROR_DRM_DEVICE_ROOTED					  = 16;
	/** A required shared object is missing */
	public final static int ERROR_DRM_MISSING_SHARED_OBJECT   = 17;
	/** The device was blocked by its fingerprint */
	public final static int ERROR_DRM_BLOCKED_BY_FINGERPRINT  = 18;
	/** DRM agent is corrupted */
	public final static int ERROR_DRM_AGENT_CORRUPTED					= 19;

	
	/** Everything ok */
	public static final int RESULT_OK   = 0;
	
	/** 
	 * Notification that video and audio decoder instances were created
	 * @hide
	 */
	public static final int INFO_AUDIO_CODEC_CREATED = 1024;
	public static final int INFO_VIDEO_CODEC_CREATED = 1025;
	/** Notification that a track change completed */
	public static final int INFO_TRACK_CHANGE_COMPLETED = 768;

	public static final String PARAM_USER_AGENT												= "user_agent";
	public static final String PARAM_CACHE_FOLDER													= "cache_folder";
	public static final String PARAM_START_QUALITY												= "max_initial_bitrate";
	public static final String PARAM_START_LOW_QUALITY 										= "start_low_profile";
	public static final String PARAM_STREAMING_MAX_WIDTH 									= "max_width";
	public static final String PARAM_STREAMING_MAX_HEIGHT 								= "max_height";
	public static final String PARAM_STREAMING_MAX_VIDEO_BITRATE 					= "max_video_bitrate";
	public static final String PARAM_STREAMING_BANDWIDTH_FRACTION 				= "bandwidth_fraction";
	public static final String PARAM_FORCE_VIDEO_LEVEL 										= "force_video_level";
	public static final String PARAM_FORCE_AUDIO_LEVEL 										= "force_audio_level";
	
	/** hexadecimal key used to decipher LGYSlice media */
	public static final String PARAM_LGYSLICE_KEY													= "slice_key";
	/** hexadecimal initialization vector used to decipher LGYSlice media */
	public static final String PARAM_LGYSLICE_IV													= "slice_IV";
	
	public static final String PARAM_HD_ROOT_ALLOWED											= "HD_ROOT_ALLOWED";
	public static final String PARAM_HD_ROOT_MAX_PIXELS 									= "HD_ROOT_MAX_PIXELS";
	public static final String PARAM_HD_ROOT_MAX_BITRATE 									= "HD_ROOT_MAX_BITRATE";
	public static final String PARAM_PIXELS_LIMIT                         = "pixels_limit";

	
	//  -=-=-=-=- Private constants -=-=-=-=-=- 
	
	/*
	 * Event types sent by native code.
	 */

	protected static final int EVENT_TYPE_ERROR                  = 1;
	protected static final int EVENT_TYPE_OPEN_COMPLETE          = 2;
	protected static final int EVENT_TYPE_END_OF_STREAM          = 3;
	protected static final int EVENT_TYPE_BUFFERING_START        = 4;
	protected static final int EVENT_TYPE_BUFFERING_END          = 5;
	protected static final int EVENT_TYPE_BUFFERING_UPDATE       = 6;
	protected static final int EVENT_TYPE_VIDEO_SIZE_CHANGED     = 7;
	protected static final int EVENT_TYPE_DISPLAY_SUBTITLE       = 8;
	protected static final int EVENT_TYPE_HIDE_SUBTITLE          = 9;
	protected static final int EVENT_TYPE_AUDIO_LEVEL_CHANGED    = 10;
	protected static final int EVENT_TYPE_VIDEO_LEVEL_CHANGED    = 11;
	protected static final int EVENT_TYPE_TRACK_CHANGE_COMPLETED = 12;
	protected static final int EVENT_TYPE_INFO									 = 15;
	
	protected static final String PARAM_DATA_FOLDER                = "data_path";
	
	
	/*
	 * Event types with negative values, kept apart from the other event types.
	 */
	
	/** Set surface size */
	protected static final int EVENT_TYPE_SET_SURFACE_SIZE       = -123;
	/** Show complex subtitle */
	protected static final int EVENT_TYPE_SHOW_COMPLEX_SUBTITLE  = -300;
	/** Hide complex subtitle */
	protected static final int EVENT_TYPE_HIDE_COMPLEX_SUBTITLE  = -301;

	
	/**
	 * Interface used by the player to notify clients when a new audio or
	 * video level is selected during adaptive streaming.
	 */
	public interface AdaptiveStreamingListener
	{
		/** Called after a video level change completes */
		public void onNewVideoLevelSelected(int index, int bandwidth);
		/** Called after an audio level change completes */
		public void onNewAudioLevelSelected(int index, int bandwidth);
	}
	
	/** 
	 * Interface that must be implemented by any class that needs to be called
	 * back after open completes.
	 */
	protected MediaPlayer.OnPreparedListener mPreparedListener = null;
	
	/** 
	 * Interface that must be implemented by any class that needs to be called
	 * back after an error occurs.
	 */
	protected MediaPlayer.OnErrorListener mErrorListener = null;
	/**
	 * Interface that must be implemented by any class that needs to be notified
	 * after playback has finished.
	 */
	protected MediaPlayer.OnCompletionListener mCompleteListener = null;
	/**
	 * Interface that must be implemented by any class that needs to be notified
	 * regularly about buffering progress.
	 */
	protected MediaPlayer.OnBufferingUpdateListener mBufferingListener = null;
	
	/**
	 * Interface that must be implemented by any class that needs to be notified
	 * when the size of the video changes.
	 */
	protected MediaPlayer.OnVideoSizeChangedListener mVideoSizeChanged = null;
	
	/** Object in charge of notifying when an operation completes */
	protected MediaPlayer.OnInfoListener mInfoListener = null;
	
	/** Interface for adaptive streaming notifications */
	protected AdaptiveStreamingListener mAdaptiveListener = null;

	/** Interface for SEI metadata in video streams */
	protected OnSEIMetadataListener mSEIListener = null;
	
	/** Interface for receiving extra information during playback */
	protected ExtraInfoListener mExtraInfoListener = null;
	
	/** Interface for receiving subtitle notifications */
	protected OnSubtitleEventListener mSubtitleListener = null;
	
	protected SurfaceHolder mHolder = null;
	protected Surface mSurface = null;
	private int mBackgroundColor = 0;
	private boolean mScreenOnWhilePlaying = true;
	protected int mSampleRate = 44100;
	protected int mSampleCount = 512;
	protected int mOutputLatency = 50;
	
	
	private static final String EXCEPTION_NOT_INITIALIZED = "Player is not initialized";
	
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				//######## subtitle events
				case EVENT_TYPE_SHOW_COMPLEX_SUBTITLE :
				{
					if (msg.obj != null)
					{
						LgySubtitle subtitle = (LgySubtitle)msg.obj;
						// Shown subtitles are tracked so clearSubtitles can find and hide them on
						// seek or stop.
						subtitle.show(mSubtitleContainer);
						mSubtitles.add(subtitle);
					}
				}
				break;
				
				case EVENT_TYPE_HIDE_COMPLEX_SUBTITLE :
				{
					// The contains() check ignores a late hide for a subtitle that clearSubtitles
					// already removed, so hide() is not called twice.
					if (msg.obj != null && mSubtitles.contains(msg.obj))
					{
						LgySubtitle subtitle = (LgySubtitle)msg.obj;
						subtitle.hide();
						mSubtitles.remove(subtitle);
					}
				}
				break;	
				
				//######## events from player
				default :
					// All native player events that are not complex subtitles go through
					// handleEvent on this handler's thread.
					handleEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
				break;
			}
		}
	};
	
	/* Native player handle */
	protected int mPlayerContext = 0;
	private static final String TAG = "LgyPlayer";
	/** LgyPlayer's version number */
	private static final String VERSION = "2.2.23";
	private static final String CLIENT = "Example_Client";
	/** Build identifier reported to CheckinManager */
	private static final String BUILD = "1493bc36";
	/** Subtitle, when created, is pending and will be subject to the next showSubtitle() call */
	private LgySubtitle mSubtitle;
	/** Subtitle container associated with mSubtitle */
	private FrameLayout mSubtitleContainer;

	/** Rendering variables */
	private Bitmap[] mRenderBitmaps = new Bitmap[4];
	
	/** Checkin manager to report usage */
	protected CheckinManager mCheckinManager = null;
	
	/** Application context */
	protected Context mContext = null;
	
	
	//  -=-=-=-=- Native methods and constructor -=-=-=-=-=- 
	
	static
	{
		System.loadLibrary("c++_shared");
		System.loadLibrary("openssl");
		System.loadLibrary("avutil");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("swscale");
		System.loadLibrary("swresample");
		System.loadLibrary("avfilter");
		System.loadLibrary("avdevice");
		System.loadLibrary("lgykeytool");
		System.loadLibrary("lgyplayer");
	}
	
	/**
	 * Return LGY Player version number
	 * @return version number
	 */
	public static native String getVersionName();    
	
	/**
	 * Return LGY client name
	 */
	protected static native String get_client_name();
	
	/**
	 * Set a named parameter on the native player
	 */
	protected static native int setParam(int playerContext, String name, String value);
	
	/**
	 * Set log enabled flag in native code
	 * @param enabled true means logs are enabled
	 */
	public static native void setLogsEnabled(boolean enabled);     
	
	private static native void setLibCallback(int playerContext);
	private static native int  initializePlayer(LgyPlayer objectInstance, Context appContext, int sampleRate, int samples, int outputLatency);
	private static native int  open(int Playercontext, String uri, boolean autoStart);
	private static native int  start(int playerContext);
	protected static native int  stop(int Playercontext);
	private static native int  pause(int Playercontext);
	private static native int  setPosition(int Playercontext, long posms);
	private static native int  setProtection(int Playercontext, int schemeID);
	private static native int  setLivePosition(int Playercontext, long posms);
	private static native long getPosition(int Playercontext);
	private static native long getDuration(int Playercontext); 
	private static native long getLivePosition(int Playercontext);
	private static native long getLiveDuration(int Playercontext);
	private static native long getLiveDVRWindow(int Playercontext);
	private native void setSurface(int Playercontext, Surface surface);
	private native void setSurface(int Playercontext, SurfaceHolder holder, int width, int height, int backcolor);
	private static native int  addSource(int Playercontext, String path, boolean luascript);
	private static native void set_volume(int Playercontext, float vol);
	private static native void uninit(int Playercontext);	
	private static native void setIOCallback(int Playercontext, int exoHandle);
	private static native void setDRMCallback(int playerContext, int id, int agent);
	private static native LgyTrack[] getTracks(int Playercontext); 
	private static native int getSelectedTrack(int Playercontext, int trackType);
	private static native boolean selectTrack(int Playercontext, int trackType, int trackIndex);

	private static native boolean isPlaying(int playerContext);
	private static native boolean isLive(int playerContext);
	private static native int getVideoWidth(int Playercontext);
	private static native int getVideoHeight(int Playercontext);	
	private static native double getPictureAspectRatio(int Playercontext);
	private static native double getSampleAspectRatio(int Playercontext);
	private static native LgySubtitle getCurrentSubtitle(int Playercontext, int lineIndex);

	private static native int  setAudioDelay(int playerContext, int delay_ms);
	
	/** Pass frame timing information to the native player */
	private static native void set_choreographer_info(int playerContext, long ltime_usec, long frametime_usec);

	private static native String getVideoCodecName(int playerContext);
	private static native String getAudioCodecName(int playerContext);
	private static native String getRedirectedUrl(int playerContext);

	private static native double getCurrentBandwidth(int playerContext);

	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public LgyPlayer(Context context)
	{
		initSampleRate(context);
		mContext = context.getApplicationContext();
		mPlayerContext = initializePlayer(this, context, mSampleRate, mSampleCount, mOutputLatency);
		mCheckinManager = CheckinManager.getInstance(context);
		
		// pass player's default data folder
		try
		{
			File filesDir = context.getFilesDir();
			if (filesDir.exists() == false)
				filesDir.mkdirs();
			setParam(mPlayerContext, PARAM_DATA_FOLDER, filesDir.getAbsolutePath()+"/");
			
			// set pixels limit
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Pixel limit is the screen area, e.g. 1920 x 1080 = 2073600; the long cast keeps the
			// product from overflowing int.
			long pixels = ((long)metrics.widthPixels) * metrics.heightPixels;
			setParam(mPlayerContext, PARAM_PIXELS_LIMIT, String.valueOf(pixels));
		}
		catch (Exception e)
		{
		}
		
		initBluetoothListener();
	}
	
	
	//  -=-=-=-=- Public API -=-=-=-=-=- 
	
	private void checkPlayerContext()
	{
	   // A context of 0 means initialization failed or release() already ran.
	   if (mPlayerContext == 0)
		   throw new IllegalStateException(EXCEPTION_NOT_INITIALIZED);
	}
	
	/** 
	 * Set data source
	 * 
	 * @param fileNameOrUrl  contains the absolute filesystem path or the URL
	 *                       of the source to be used
	 * @param useLua         flag passed to the native player
	 * @result	             RESULT_OK if successful, an error code otherwise
	 */
	public int open(String fileNameOrUrl, boolean useLua)
	{
		checkPlayerContext();
		
		// Extra layer of security 
		if (Build.VERSION.SDK_INT >= 16)
			HardwareCodec.clearCodecs();
		
		mCheckinManager.reportUsage(get_client_name(), CheckinManager.LgyProduct.LGY_PLAYER, LgyPlayer.VERSION, BUILD, null, false);
		// clean path in case it was keyed in
		fileNameOrUrl = cleanPath(fileNameOrUrl);
		return open(mPlayerContext, fileNameOrUrl, useLua);
	}
	
	
	/**
	 * Clean path from file scheme if needed.
	 * @param inputPath String to check
	 * @return File path without file scheme
	 */
	private static String cleanPath(String inputPath)
	{
		String outputPath = inputPath;
		
		try
		{
			// A null path is returned as null and passed on to native open.
			if (inputPath != null)
			{
				if (inputPath.startsWith("file://"))
				{
					// The path is canonicalised after the scheme is removed. If this throws, the
					// original input with its scheme is returned.
					outputPath = new File(inputPath.replace("file://", "")).getCanonicalPath();
					outputPath = outputPath.replace("file://", "");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return outputPath;
	}
	
	/** 
	 * Add media source to opened stream
	 * @param sourceUrl valid Url pointing to the source
	 * @result	        RESULT_OK if successful, an error code otherwise
	 */
	public int addSource(String sourceUrl)
	{
		return addSource(mPlayerContext, sourceUrl, false);
	}
	
	
	/**
	 * Seek in the opened stream
	 * @param offsetInMs new position in the stream expressed in milliseconds,
	 *                   from the stream offset
	 * @return	         true if successful
	 */
	public boolean setPosition(long offsetInMs)
	{
	   return (setPosition(mPlayerContext, offsetInMs) == RESULT_OK);
	}
	
	/**
	 * Seek in the opened stream
	 * @param offsetInMs new position relative live start time of live streams,
	 *                   expressed in milliseconds
	 * @return           true if successful
	 */
	public boolean setLivePosition(long offsetInMs)
	{
		return (setLivePosition(mPlayerContext, offsetInMs) == RESULT_OK);
	}

	/**
	 * Seek in the opened stream
	 * @param offsetInMs new position in the stream expressed in milliseconds,
	 *                   from the stream offset
	 * @return	         true if successful
	 */
	public boolean seekTo(long offsetInMs)
	{
		/* 
		 * Before seeking, hide any displayed subtitle so that an old
		 * subtitle does not "survive" the seek.
		 */
		clearSubtitles();
		return setPosition(offsetInMs);
	}

	/**
	 * Get current position in the stream
	 * @return current position since the beginning of the stream.
	 */
	public long getPosition()
	{
		return getPosition(mPlayerContext);
	}
	
	/**
	 * Get current position in the stream
	 * @return current position since the stream offset.
	 */
	public long getLivePosition()
	{
		return getLivePosition(mPlayerContext);
	}

	/**
	 * Get the stream duration for the opened file/url 
	 * @return stream duration in ms
	 */
	public long getDuration()
	{
		return getDuration(mPlayerContext);
	}
	
	/**
	 * Get the live stream duration for the opened file/url 
	 * @return amount of time in ms that can be accessed as live
	 */
	public long getLiveDuration()
	{
		return getLiveDuration(mPlayerContext);
	}

	/**
	 * Get the DVR window for the opened file/url 
	 * @return DVR window duration in ms
	 */
	public long getLiveDVRWindow()
	{
		return getLiveDVRWindow(mPlayerContext);
	}
	
	/**
	 * Start playing the stream.
	 * @return	   RESULT_OK if successful, an error code otherwise
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public int start()
	{
		checkPlayerContext();
		return start(mPlayerContext);
	}
	
	public int stop()
	{
		checkPlayerContext();

		int res = stop(mPlayerContext);
		
		// hide and remove any pending subtitle
		clearSubtitles();
		return res;
	}
	
	public int pause()
	{    
		checkPlayerContext();
		return pause(mPlayerContext);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void release()
	{
		// stop observing bluetooth events
		removeBluetoothListener();
		
		// Bluetooth listening is removed before this check, so release also unregisters the
		// receiver on a player whose context is already 0.
		if (mPlayerContext == 0)
			return;
		
		// read and reset player context
		int playerContext = mPlayerContext;
		mPlayerContext = 0;
		
		// remove callback
		if (mHolder != null)
		{
			mHolder.removeCallback(this);
		}
		
		// stop and uninitialize native player
		stop(playerContext);

		// Extra layer of security 
		if (Build.VERSION.SDK_INT >= 16)
			HardwareCodec.clearCodecs();
			
		uninit(playerContext);
	}
	
	/**
	* Check if player is playing
	* @return true if the player is playing
	*/
	public boolean isPlaying()
	{    
		return isPlaying(mPlayerContext);
	}
	
	/**
	* Check if stream is live
	* @return true if the stream is live
	*/
	public boolean isLive()
	{    
		return isLive(mPlayerContext);
	}
	

	
	/** 
	 * Interface definition for a callback to be invoked when the player has the
	 * necessary data loaded and is ready to begin playback
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
	{
		mPreparedListener = listener;
	}
	
	/**
	 * Interface definition of a callback to be invoked to communicate some 
	 * info and/or warning about media or its playback
	 */
	@SuppressWarnings("deprecation")
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
	{
		mInfoListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) 
	{
		mCompleteListener = listener;
	}
	
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
	{
		mErrorListener = listener;
	}

	public void setOnBufferingUpdateListener(
			MediaPlayer.OnBufferingUpdateListener listener)
	{
		mBufferingListener = listener;
	}

	public void setOnVideoSizeChangedListener(
			MediaPlayer.OnVideoSizeChangedListener listener)
	{
		mVideoSizeChanged = listener;
	}
	
	/**
	 * Set listener for adaptive streaming, notified when a new audio or
	 * video level is selected.
	 * @param listener
	 */
	public void setAdaptiveStreamingListener(AdaptiveStreamingListener listener)
	{
		mAdaptiveListener = listener;
	}
	
	/**
	 * Set listener for extra information events. See ExtraInfoListener.EXTRA_INFO_XX
	 * to learn about the various types of extra information.
	 * @param listener
	 */
	public void setExtraInfoListener(ExtraInfoListener listener)
	{
		mExtraInfoListener = listener;
	}
	
	/**
	 * Set listener for SEI metadata
	 * @param listener
	 */
	public void setOnSEIMetadataListener(OnSEIMetadataListener listener)
	{
		mSEIListener = listener;
	}
	
	/**
	 * Set listener for subtitle events
	 * @param listener
	 */
	public void setOnSubtitleEventListener(OnSubtitleEventListener listener)
	{
		mSubtitleListener = listener;
	}
	
	/**
	 * Get the track list
	 * @return list of tracks
	 */
	public LgyTrack[] getTracks()
	{
		return getTracks(mPlayerContext);
	}
	
	/**
	 * Get the selected track
	 * @param trackType type of the track
	 * @return the selected track index
	 */
	public int getSelectedTrackIndex(LgyTrack.TrackType trackType)
	{
		return getSelectedTrack(mPlayerContext, trackType.ordinal());
	}
	
	/**
	 * Select the given track
	 * @param trackType type of the track
	 * @param trackIndex index of the track
	 * @return true if success
	 */
	public boolean selectTrack(LgyTrack.TrackType trackType, int trackIndex)
	{
		return selectTrack(mPlayerContext, trackType.ordinal(), trackIndex);
	}
	
	/**
	 * Set the volume for this player.
	 * @param volume new volume. Must be in the range 0 to 1.
	 */
	public void setVolume(float volume)
	{
		// Values are clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.
		if (volume > 1.0f)
	  	volume = 1.0f;
		else if (volume < 0)
		   volume = 0;

		set_volume(mPlayerContext, volume);
	}
	   
   /**
    * Sets the SurfaceHolder to use for displaying the video portion of the media.
    */
	public void setDisplay(SurfaceHolder holder, int width, int height, int bgColor)
	{
	   checkPlayerContext();

	   // The callback is detached from the previous holder before it is replaced, so a holder is
	   // never registered twice.
	   if (mHolder != null)
	      mHolder.removeCallback(this);
	   mHolder = holder;
	   if (mHolder != null)
	   {
	   	mHolder.addCallback(this);
	   	mHolder.setKeepScreenOn(mScreenOnWhilePlaying);
	   }
	   
	   mBackgroundColor = bgColor;
	   
	   // This is always true after checkPlayerContext; the holder, requested size and background
	   // colour go to native code together.
	   if (mPlayerContext != 0)
	      setSurface(mPlayerContext, holder, width, height, bgColor);
	   
	   // Extra layer of security 
	   if (holder == null && Build.VERSION.SDK_INT >= 16)
			HardwareCodec.clearCodecs();
	}
	
	/**
	 * Sets the Surface to use for displaying the video portion of the media
	 */
	public void setSurface(Surface surface)
	{
	   checkPlayerContext();

	   // Switching to a raw Surface detaches the holder callback, but mHolder keeps its value.
	   if (mHolder != null)
	      mHolder.removeCallback(this);
	   mSurface = surface;
	   if (mPlayerContext != 0)
	      setSurface(mPlayerContext, surface);
	   
	   // Extra layer of security 
	   if (surface == null && Build.VERSION.SDK_INT >= 16)
			HardwareCodec.clearCodecs();
	}
	
	public void setScreenOnWhilePlaying(boolean screenOn)
	{    
		mScreenOnWhilePlaying = screenOn;
		if (mHolder != null)
			mHolder.setKeepScreenOn(screenOn);
	}

	// 	-=-=-=-=- java player : item statistics -=-=-=-- 

	public double getPictureAspectRatio()
	{ 
		return getPictureAspectRatio(mPlayerContext); 
	}

	public double getSampleAspectRatio()
	{ 
		return getSampleAspectRatio(mPlayerContext);
	}


	/**
	 * Returns the actual width in pixels of the rendered (=decoded) video stream. 
	 * @return the width of the rendered video
	 */
	public int getVideoWidth()
	{
		return getVideoWidth(mPlayerContext);
	}

	/**
	 * Returns the actual height in pixels of the rendered (=decoded) video stream. 
	 * @return the height of the rendered video
	 */
	public int getVideoHeight()
	{
		return  getVideoHeight(mPlayerContext);
	}

	public String getVideoCodecName()
	{
		return getVideoCodecName(mPlayerContext);
	}

	public String getAudioCodecName()
	{
		return getAudioCodecName(mPlayerContext);
	}

	public String getRedirectedUrl()
	{
		return getRedirectedUrl(mPlayerContext);
	}

	public double getCurrentBandwidth()
	{
		return getCurrentBandwidth(mPlayerContext);
	}

	/**
	 * IO callbacks let the client handle IO connections itself.
	 * @param handle when managing your own IO connections, sets lgyIOCallbacks Object handle
	 */
	public void setIOCallback(int handle)
	{
	   checkPlayerContext();
		setIOCallback(mPlayerContext, handle);
	}
	
	/**
	 * Set DRM callback
	 * 
	 * @param id identifier of the encryption scheme
	 * @param agent handle of the DRM agent
	 */
	public void setDRMCallback(int id, int agent)
	{
		checkPlayerContext();
		setDRMCallback(mPlayerContext, id, agent);
	}
	
	/**
	 * Set encryption handler
	 * @param handlerType encryption scheme
	 * 
	 * @return RESULT_OK if successful, an error code otherwise
	 */
	public int setProtection(int handlerType)
	{
		checkPlayerContext();
		return setProtection(mPlayerContext, handlerType);
	}
	
	/**
	 * Set audio synchronization delay in milliseconds.
	 * @param delayInMs
	 */
	public void setAudioDelay(int delayInMs)
	{
		// The value is stored before the native call, so getAudioDelay reports it even when the
		// native context is 0.
		mAudioDelay = delayInMs;
		setAudioDelay(mPlayerContext, mAudioDelay);
	}
	
	/** Current audio delay in milliseconds */
	private int mAudioDelay = 0;
	/** Last used audio delay in milliseconds */
	public int getAudioDelay()
	{
		return mAudioDelay;
	}
	private int mBluetoothDelay = 250;
	private boolean mAutoAdjustDelay = true;
	@SuppressWarnings({ "deprecation", "unused" })
	private BluetoothAdapter mBluetoothAdapter = null;
	BluetoothProfile.ServiceListener mProfileListener = null;
	private BluetoothListener mBluetoothListener = null;
	
	private class BluetoothListener extends BroadcastReceiver
	{
		@SuppressWarnings("unused")
		@TargetApi(11)
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Each A2DP connection change asks for a fresh profile proxy, and mProfileListener
				// then sets or resets the delay.
				if (mBluetoothAdapter.isEnabled())
					mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
			}
			catch (Exception e)
			{
			}
		}
	};
	
	/**
	 * Define behavior of bluetooth audio delay. When enabled, the audio delay
	 * will automatically be adjusted (1) when a new bluetooth device is
	 * connected ("turned on") and (2) when bluetooth is disconnected
	 * ("turned off"). 
	 * @param enabled     enable auto adjust feature
	 * @param delayInMs   delay to add in case a bluetooth device is detected
	 */
	@TargetApi(11)
	public void setAutoAdjustBluetoothDelay(boolean enabled, int delayInMs)
	{
		mAutoAdjustDelay = enabled;
		mBluetoothDelay = delayInMs;
		
		if (enabled)
		{
			try
			{
				if (Build.VERSION.SDK_INT >= 11 && mBluetoothAdapter.isEnabled())
					mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Disabling auto-adjust always sets the delay back to 0, whatever the current
			// Bluetooth state.
			mAudioDelay = 0;
			setAudioDelay(0);
		}
	}
	
	/** 
	 * Object used for updating presentation time (cf JNI native code), used on api >= 16 (jelly bean and forward).
	 */
	@TargetApi(16)
	private static class ChoreographerCallback implements Choreographer.FrameCallback
	{
		public ChoreographerCallback(int playerContext, double frequency)
		{
			mPlayerContext = playerContext;
			mRefreshRate = frequency;
		}
		
		private long mPrevious = 0;
		private double mRefreshRate = 25.0;
		public int mPlayerContext = 0;
		
		public void reset()
		{
			mPrevious = 0;
		}
		
		@Override
		public void doFrame(long frameTimeNanos)
		{
			// First frame after a reset: record the vsync time and re-post after the gap between
			// the frame time and now, never a negative delay. The next frame reports the timing.
			if (mPrevious == 0)
			{
				// compute correct delay: difference between frameTimeNanos and system clock in ms
				long sysClock = System.nanoTime();
				long diffms = Math.max(0, (frameTimeNanos-sysClock)/1000000);
				// A callback whose context is 0 is not re-posted, which ends the frame loop.
				if (mPlayerContext != 0)
					Choreographer.getInstance().postFrameCallbackDelayed(this, diffms);
				mPrevious = frameTimeNanos;
			}
			else if (mPlayerContext != 0)
			{
				// Times go to native code in microseconds: mPrevious in ns / 1000, and the frame
				// period 1/rate s, e.g. 25 Hz gives 40000 us. After reporting, the cycle starts
				// again 5 s later.
				set_choreographer_info(mPlayerContext, mPrevious/1000, (long)(1.0/mRefreshRate*1000000.0));
				reset();
				Choreographer.getInstance().postFrameCallbackDelayed(this, 5000);					
			}
		}
	};
	
	/** Instanciate rendering bitmap */
	private Bitmap createBitmapWithSizeForIndex(int index, int width, int height)
	{
		// Each slot holds at most one bitmap; the old one is recycled before it is replaced, so
		// callers must not keep bitmaps returned for this index earlier.
		if (mRenderBitmaps[index] != null)
		{
			mRenderBitmaps[index].recycle();
			mRenderBitmaps[index] = null;
		}
		
		mRenderBitmaps[index] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return mRenderBitmaps[index];
	}
	
	
	//  -=-=-=-=- Subtitles -=-=-=-=-=- 
	
	/**
	 * Set subtitles container for this player. Subtitles are added and removed
	 * on the ui layer of the provided FrameLayout. If you delete the container,
	 * subtitles will not be visible anymore, so you must pass null to this 
	 * method before removing the view layer.
	 * @param container
	 */
	public void setSubtitlesContainer(FrameLayout container)
	{
		mSubtitleContainer = container;
	}

	/**
	 * Called by native code when a subtitle needs to be displayed
	 */
	protected void prepareImageSubtitle(int duration, ByteBuffer data, int width, int height)
	{
		// Subtitles are prepared only while a container is set; passing null disables them.
		if (mSubtitleContainer == null)
			return;
		
		// Replaces any subtitle that was prepared but never shown.
		mSubtitle = new LgySubtitle(duration);
		try
		{
			
			Bitmap subtitleBitmap = null;
			
			// no size given: data holds an encoded image
			if (width == height && width == 0)
			{
				byte[] byteArray = new byte[data.remaining()];
				data.get(byteArray);
				subtitleBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				if (subtitleBitmap == null)
					mSubtitle = null;
			}
			// if not, it's an argb buffer
			else
			{
				subtitleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				// Otherwise the buffer is raw ARGB_8888 pixels, width x height x 4 bytes, read
				// little-endian.
				data.order(ByteOrder.LITTLE_ENDIAN);
				subtitleBitmap.copyPixelsFromBuffer(data);
			}
			mSubtitle.setBitmap(subtitleBitmap);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "could not create bitmap: " + e.getMessage());
			mSubtitle = null;
		}
	}
	
	/**
	 * Called by native code when a text subtitle needs to be displayed
	 */
	protected void prepareTextSubtitle(int duration, String text)
	{
		if (mSubtitleContainer == null)
			return;
		
		mSubtitle = new LgySubtitle(duration, text);
	}
	
	/**
	 * Subtitles currently displayed
	 */
	private ArrayList<LgySubtitle> mSubtitles = new ArrayList<LgySubtitle>();

	protected void showSubtitle(long duration)
	{
		if (mSubtitleContainer == null || mSubtitle == null)
			return;		

		Message msg = mHandler.obtainMessage(EVENT_TYPE_SHOW_COMPLEX_SUBTITLE, mSubtitle);				
		mHandler.sendMessage(msg);
		
		Message msg2 = mHandler.obtainMessage(EVENT_TYPE_HIDE_COMPLEX_SUBTITLE, mSubtitle);				
		// The hide message carries the same LgySubtitle object as the show message, so the hide
		// case can find it in mSubtitles by identity. A negative duration counts as 0, and 20 ms
		// is added so the hide never runs before the show; duration 3000 hides after 3020 ms.
		mHandler.sendMessageDelayed(msg2, (duration < 0 ? 0 : duration)+20); // add a little delay
		
		// The pending subtitle is consumed here, so each prepare call yields at most one show/hide
		// pair.
		mSubtitle = null;
	}
	
	/**
	 * Immediately remove all subtitles, cancel pending tasks
	 */
	protected void clearSubtitles()
	{
		// Pending delayed hides are dropped first, then an immediate hide is queued for every
		// shown subtitle. Iterating a copy keeps the loop apart from mSubtitles, which the handler
		// changes as it hides them.
		mHandler.removeMessages(EVENT_TYPE_HIDE_COMPLEX_SUBTITLE);
		ArrayList<LgySubtitle> subtitles = new ArrayList<LgySubtitle>(mSubtitles);
		Iterator<LgySubtitle> itr = subtitles.iterator();
		while (itr.hasNext())
		{
			LgySubtitle subtitle = itr.next();
			Message msg2 = mHandler.obtainMessage(EVENT_TYPE_HIDE_COMPLEX_SUBTITLE, subtitle);				
			mHandler.sendMessage(msg2);
		}
	}
	
	/**
	 * Apply new size for the subtitle
	 */
	protected void applySubtitleExtent(double left, double top, double wextent, double hextent)
	{
		if (mSubtitle != null)
		{
			mSubtitle.setLeftMargin(left);
			mSubtitle.setTopMargin(top);
			// The extent is clamped so the box stays inside the unit frame: top 0.8 with height
			// 0.5 becomes height 0.2.
			if (hextent > (1.0 - top))
			{
				hextent = 1.0 - top;
			}
			if (wextent > (1.0 - left))
			{
				wextent = 1.0 - left;
			}
			mSubtitle.setHorizontalExtent(wextent);
			mSubtitle.setVerticalExtent(hextent);
			
			// align top by default
			mSubtitle.setTextAlignment(Gravity.TOP | Gravity.LEFT);
		}
	}
	
	/**
	 * Apply new style for the subtitle
	 */
	protected void applySubtitleStyle(int bgcolor, int color, double fontSize, int alignment)
	{
		if (mSubtitle != null)
		{
			mSubtitle.setBackgroundColor(bgcolor);
			mSubtitle.setColor(color);
			mSubtitle.setTextSize((float)fontSize);

			// Only the TOP bit survives; alignment 0, 1, 2 maps to left, centre, right, and any
			// other value leaves no horizontal gravity.
			int align = (mSubtitle.getTextAlignment() & Gravity.TOP) != 0 ? Gravity.TOP : 0;

			// set text alignment
			switch(alignment)
			{
				case 0 : align |= Gravity.LEFT;
					break;
				case 1 : align |= Gravity.CENTER_HORIZONTAL;
					break;
				case 2 : align |= Gravity.RIGHT;
					break;
			}
			mSubtitle.setTextAlignment(align);
		}
	}
	
	
	//  -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=- 
	//  -=-= Event callbacks triggering -=-=- 
	//  -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=- 
	
	private void renderBitmap(int index)
	{
		synchronized(this)
		{
			Canvas canvas = null;
			try
			{
				// recreate rect if needed (bitmap has not the rect size)
				if (mSurfaceWidth == 0 || mSurfaceHeight == 0 || 
					mSurfaceWidth != mRenderBitmaps[index].getWidth() || 
					mSurfaceHeight != mRenderBitmaps[index].getHeight())
				{
					mSurfaceWidth = mRenderBitmaps[index].getWidth();
					mSurfaceHeight = mRenderBitmaps[index].getHeight();
					mInRect.left = 0;
					mInRect.top = 0;
					mInRect.right = mSurfaceWidth;
					mInRect.bottom = mSurfaceHeight;
				}

				// lockCanvas may return null when the surface is not ready; the frame is then
				// skipped and mLastRenderedBitmap stays unchanged.
				canvas = mHolder.lockCanvas();
				if (canvas != null)
				{
					// Remembered so surfaceChanged can redraw the last frame.
					mLastRenderedBitmap = index;
					mOutRect.left = 0;
					mOutRect.right = 0;
		    		mOutRect.right = canvas.getWidth();
		    		mOutRect.bottom = canvas.getHeight();
					canvas.drawColor(0xff000000);
					canvas.drawBitmap(mRenderBitmaps[index], mInRect, mOutRect, mPaint);
				}
			}
			catch (Exception e)
			{
				Log.e("LgyPlayer", "error in rendering bitmap");
				e.printStackTrace();
			}
			finally
			{
				if (canvas != null)
				{
					try
					{
						// Posting only when the lock succeeded keeps lockCanvas and
						// unlockCanvasAndPost paired even when drawing throws.
						mHolder.unlockCanvasAndPost(canvas);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	protected int onEvent(int eventType, int arg1, int arg2, Object obj)
	{
		// Native code calls this from its own threads; everything except subtitle display is
		// marshalled onto mHandler so listeners run on the handler's thread. Always returns 0.
		Message msg = mHandler.obtainMessage(eventType, arg1, arg2, obj);
		// Surface size changes jump the queue so the holder is resized before any frame or event
		// already waiting in the handler.
		if (eventType == EVENT_TYPE_SET_SURFACE_SIZE)
			mHandler.sendMessageAtFrontOfQueue(msg);
		else if (eventType == EVENT_TYPE_DISPLAY_SUBTITLE)
		{
			if (mSubtitleListener != null)
			{
				// Display-subtitle events are not queued as messages: the subtitle for line arg1
				// is fetched right away, while the native side still holds it, and only the
				// listener call is posted. With no subtitle listener the event is dropped.
				LgySubtitle subtitle = getCurrentSubtitle(mPlayerContext, arg1);
				if (subtitle != null)
					postSubtitle(subtitle);
			}			
		}
		else
			mHandler.sendMessage(msg);
		
	  return 0;
	}
	
	/** Notify the subtitle listener on the handler's thread */
	private void postSubtitle(final LgySubtitle subtitle)
	{
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				if (mSubtitleListener != null)
					mSubtitleListener.onShowSubtitle(subtitle);
			}
		});
	}
	
	private void handleEvent(int eventType, int arg1, int arg2, Object obj)
	{
		switch(eventType)
		{
			//######## general events
			case EVENT_TYPE_OPEN_COMPLETE:
			{
				if (mPreparedListener != null) {
					mPreparedListener.onPrepared(null);
				}
			}
			break;				
			case EVENT_TYPE_TRACK_CHANGE_COMPLETED:
			{
				if (mInfoListener != null)
					mInfoListener.onInfo(null, LgyPlayer.INFO_TRACK_CHANGE_COMPLETED, arg1);
			}
			break;

			//######## notification events
			case EVENT_TYPE_END_OF_STREAM:
			{
				if (mCompleteListener != null) {
					mCompleteListener.onCompletion(null);
				}
			}
			break;

			case EVENT_TYPE_ERROR:
			{
				if (mErrorListener != null) {
					mErrorListener.onError(null, arg1, arg2);
				}
			}
			break;

			case EVENT_TYPE_BUFFERING_START:
			{
				if (mBufferingListener != null)
					mBufferingListener.onBufferingUpdate(null, 0);
			}
			break;

			case EVENT_TYPE_BUFFERING_END:
			{
				if (mBufferingListener != null)
					mBufferingListener.onBufferingUpdate(null, 100);
			}
			break;

			case EVENT_TYPE_BUFFERING_UPDATE:
			{
				if (mBufferingListener != null)
					mBufferingListener.onBufferingUpdate(null, arg1);
			}
			break;

			case EVENT_TYPE_VIDEO_SIZE_CHANGED:
			{
				if (mVideoSizeChanged != null) {
					mVideoSizeChanged.onVideoSizeChanged(null, arg1, arg2);
				}
			}
			break;

			case EVENT_TYPE_HIDE_SUBTITLE:
			{
				if (mSubtitleListener != null)
					mSubtitleListener.onHideSubtitle(arg1);
			}
			break;
			
			case EVENT_TYPE_AUDIO_LEVEL_CHANGED:
			{

				if (mAdaptiveListener != null)
					mAdaptiveListener.onNewAudioLevelSelected(arg1, arg2);
			}
			break;
			
			case EVENT_TYPE_VIDEO_LEVEL_CHANGED:
			{
				if (mAdaptiveListener != null)
					mAdaptiveListener.onNewVideoLevelSelected(arg1, arg2);
			}
			break;
			
			case EVENT_TYPE_INFO:
			{
				if (mExtraInfoListener != null)
					mExtraInfoListener.onExtraInfo(arg1, arg2, obj);
			}
			break;
			
			case INFO_AUDIO_CODEC_CREATED:
			{
				if (mInfoListener != null)
					mInfoListener.onInfo(null, INFO_AUDIO_CODEC_CREATED, 0);
			}
			break;
			
			case INFO_VIDEO_CODEC_CREATED:
			{
				if (mInfoListener != null)
					mInfoListener.onInfo(null, INFO_VIDEO_CODEC_CREATED, 0);
			}
			break;

			case EVENT_TYPE_SET_SURFACE_SIZE:
			{
				if (mHolder != null)
					setSurfaceSize(arg1, arg2);
			}
			break;

			default:
			break;
		}
	}
	
	
	//  -=-=-=-=-=-=-=-=-=-=-=- 
	//
	//     -=-= LgyPlayer -=-       
	//
	//  -=-=-=-=-=-=-=-=-=-=-=- 
  
  /**
    * Creates a new instance of LGY Player.
    */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  protected LgyPlayer(Context context, boolean external)
  {
  	mCheckinManager = CheckinManager.getInstance(context);
  	mContext = context.getApplicationContext();
  
  	// retrieve default sample rate and bitrate for native audio engine initialization
  	initSampleRate(context);  	
  	
  	// With external set, no native player is created here; mPlayerContext stays 0 until it is set
  	// elsewhere, and public calls that check it throw.
  	if (external == false)
  	{
  		mPlayerContext = initializePlayer(this, context, mSampleRate, mSampleCount, mOutputLatency);
  		
			// pass player's default data folder
			try
			{
				File filesDir = context.getFilesDir();
				if (filesDir.exists() == false)
					filesDir.mkdirs();
				setParam(mPlayerContext, PARAM_DATA_FOLDER, filesDir.getAbsolutePath()+"/");
		
			  // set pixels limit
			  DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			  // This constructor allows four times the screen area: 1920 x 1080 gives 8294400.
			  long pixels = ((long)metrics.widthPixels) * metrics.heightPixels * 4;
			  setParam(mPlayerContext, PARAM_PIXELS_LIMIT, String.valueOf(pixels));
			}
			catch (Exception e)
			{
			}
  	}
  	
  	// initialize bluetooth listening on supported devices, allows auto-detection of
  	// new bluetooth devices, and modifying audio delay accordingly
  	initBluetoothListener();
  }
  
	/** Read audio output sample rate, buffer size and latency from the device */	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("deprecation")
	protected void initSampleRate(Context context)
	{
		mSampleRate = 44100;

		// The minimum buffer in bytes is divided by 4 bytes per stereo 16-bit frame to get a frame
		// count.
		int sampleCount = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) / 4;
		Log.e(TAG, "default sample count: "+sampleCount);

		if (Build.VERSION.SDK_INT >= 17)
		{
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			String bitrate = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			if (sampleRate != null && bitrate != null)
			{
				mSampleRate = Integer.parseInt(sampleRate);
				int nsamples = Integer.parseInt(bitrate);
				// The device's preferred frames per buffer is used only when it is smaller than
				// the minimum-buffer frame count.
				if (nsamples < sampleCount)
					sampleCount = nsamples;
			}

			// retrieve output latency
			try
			{
				// getOutputLatency is looked up by reflection. Any failure leaves mOutputLatency
				// at its current value, 50 ms by default.
				Method getOutputLatency = am.getClass().getMethod("getOutputLatency", Integer.TYPE);
				Object varLatency = getOutputLatency.invoke(am, AudioManager.STREAM_MUSIC);
				if (varLatency != null)
				{
					mOutputLatency = (Integer)varLatency;
					// Latencies outside 1..200 ms fall back to 50 ms, and devices with low-latency
					// audio are capped at 50 ms.
					if (mOutputLatency <= 0 || mOutputLatency > 200)
						mOutputLatency = 50;
					if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY))
					{
						if (mOutputLatency > 50)
							mOutputLatency = 50;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		// Miami Box on older firmware: increase the sample count
		if (Build.MODEL != null && Build.MODEL.equalsIgnoreCase("BouygtelTV") && Build.VERSION.SDK_INT < 21 && sampleCount < 1024)
		{
			sampleCount *= 4;
		}
		mSampleCount = sampleCount;
	}
	
	@TargetApi(11)
	private void initBluetoothListener()
	{
	   if (Build.VERSION.SDK_INT >= 11)
	   {
	   	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
			mProfileListener = new BluetoothProfile.ServiceListener()
			{
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	      public void onServiceConnected(int profile, BluetoothProfile proxy)
	      {
					if (profile == BluetoothProfile.A2DP)
					{
						BluetoothA2dp bluetoothA2dp = (BluetoothA2dp)proxy;
						boolean bluetoothConnected = false;
						List<BluetoothDevice> connectedDevices = bluetoothA2dp.getConnectedDevices();
						// Any connected A2DP device counts as connected.
						if (connectedDevices.size() != 0) 
						{
							for (@SuppressWarnings("unused") BluetoothDevice device : connectedDevices)
							{
								bluetoothConnected = true;
							}
						}
						if (bluetoothConnected == false)
						{
							// reset audio delay after bluetooth disconnection
							if (mAutoAdjustDelay)
							{
								mAudioDelay = 0;
								setAudioDelay(mAudioDelay);
							}
						}
						else
						{
							// set audio delay for bluetooth
							if (mAutoAdjustDelay)
							{
								mAudioDelay = mBluetoothDelay;
								setAudioDelay(mAudioDelay);
							}
						}
					}
					// The proxy is closed after every callback; each broadcast opens a new one.
					mBluetoothAdapter.closeProfileProxy(profile, proxy);
	      }
				
	      public void onServiceDisconnected(int profile)
	      {
	          // reset audio delay when the A2DP service goes away
	          if (profile == BluetoothProfile.A2DP && mAutoAdjustDelay)
	          {
	          	mAudioDelay = 0;
	          	setAudioDelay(0);
	          }
	      }
	  	};

	  	try
			{
				// Only the current A2DP state is checked here; a failure here skips registering
				// the broadcast receiver too.
				if (mBluetoothAdapter.isEnabled())
					mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
			}
			catch (Exception e)
			{
				// no bluetooth access: skip bluetooth delay handling
				return;
			}
			
			// initialize broadcast receiver, only once
			try
			{
				mBluetoothListener = new BluetoothListener();
				IntentFilter filter = new IntentFilter("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
				// The receiver is registered on the application context and is removed in
				// removeBluetoothListener, which release calls.
				mContext.getApplicationContext().registerReceiver(mBluetoothListener, filter);
			}
			catch (Exception e)
			{
			}
	   }
	}
	
	protected void removeBluetoothListener()
	{
		if (Build.VERSION.SDK_INT >= 11 && mBluetoothListener != null)
		{
			try
			{
				mContext.getApplicationContext().unregisterReceiver(mBluetoothListener);
			}
			catch (Exception e)
			{
			}
		}
	}
	   
	@Override
	public void finalize() throws Throwable
	{
		// Frees a native context that release() never freed; after release the field is 0 and this
		// does nothing.
		if (mPlayerContext != 0)
			uninit(mPlayerContext);
	   
	   super.finalize();
	}

	
	//  -=-=-=-=- Display : SurfaceHolder.Callback interface -=-=-=-=-=- 
	   
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mHolder = holder;
		mHolder.setKeepScreenOn(mScreenOnWhilePlaying);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// holder has changed : not our holder anymore
		if (mHolder != holder)
			return;

		// Nothing has been rendered yet, so there is nothing to redraw on resize.
		if (mLastRenderedBitmap < 0 || mRenderBitmaps[mLastRenderedBitmap] == null)
			return;
		
		synchronized(this)
		{
			Canvas canvas = null;
			try
			{
				canvas = mHolder.lockCanvas();
				if (canvas != null)
				{
					mOutRect.right = canvas.getWidth();
					mOutRect.bottom = canvas.getHeight();
					canvas.drawBitmap(mRenderBitmaps[mLastRenderedBitmap], mInRect, mInRect, mPaint);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (canvas != null)
				{
					try
					{
						mHolder.unlockCanvasAndPost(canvas);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// mHolder is removed from the callbacks before it is cleared. The native side is then
		// given a null holder with size 0 so it stops drawing to the destroyed surface.
		if (mHolder != null)
			mHolder.removeCallback(this);
		
		mHolder = null;
      
      if (mPlayerContext != 0)
         setSurface(mPlayerContext, null, 0, 0, mBackgroundColor);
      
		// Extra layer of security 
		if (Build.VERSION.SDK_INT >= 16)
			HardwareCodec.clearCodecs();
	}
   
	
	//	-=-=- Rendering state -=-=-
	
	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	
	private Rect mInRect = new Rect();
	private Rect mOutRect = new Rect();
	private int mLastRenderedBitmap = -1;

	
	private class SetSurfaceSizeRunnable implements Runnable
	{
		private int width;
		private int height;
		private SurfaceHolder holder;
		
		public SetSurfaceSizeRunnable(SurfaceHolder holder, int width, int height)
		{
			this.width = width;
			this.height = height;
			this.holder = holder;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void run()
		{
			holder.setFixedSize(width, height);
		}
	};
   
	private void setSurfaceSize(int width, int height)
	{
		// Captures mHolder at call time; the runnable calls setFixedSize on that holder even if
		// the field changes later.
		SetSurfaceSizeRunnable runnable = new SetSurfaceSizeRunnable(mHolder, width, height);
		
		// add it at the beginning of the messages queue for faster execution
		mHandler.postAtFrontOfQueue(runnable);
	}
	
   /**
    * Listener for subtitle events
    */
	public interface OnSubtitleEventListener
	{
		/** Notification for subtitle changes */
		public void onShowSubtitle(LgySubtitle subtitle);
		/** Notification for subtitle changes */
		public void onHideSubtitle(int duration);
	} 

	/**
	 * Listener for extra information during playback
	 */
	public interface ExtraInfoListener
	{
		public static final int EXTRA_INFO_IP_ADDRESS = 256;
		public static final int EXTRA_INFO_FRAME_DROPPED = 512;

		public void onExtraInfo(int type, int value, Object data);
	}

	/**
	 * Listener for SEI user data found in video streams
	 */
	public interface OnSEIMetadataListener
	{
		public void onSEIUserDataReceived(byte[] uuid, byte[] data);
	}

}
