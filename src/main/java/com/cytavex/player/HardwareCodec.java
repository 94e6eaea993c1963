/*
 * Decodes H.264 video and AAC audio packets through Android MediaCodec, and keeps one decoder per
 * MIME type that a closed instance can pass on to the next instance created for the same surface.
 * The constructor builds a MediaFormat from the stream's init data, then either takes over a
 * parked codec or creates one. decodeFrame is then called once per packet. It feeds input through
 * enqueueInputBuffer, which rewrites length-prefixed NAL units as start codes, injects SPS/PPS,
 * parses ADTS headers and builds CryptoInfo subsample tables. It drains output through
 * dequeueBuffer into a FIFO of Object[] descriptors whose buffer indices callers must return
 * through releaseBuffer. flush resets per-stream state, and close parks a started video codec that
 * has produced output in the static per-type maps instead of releasing it.
 */
package com.cytavex.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodec.CryptoInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import media.codec.avc.nal.bits.BitReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One instance drives one decoder for one elementary stream. Static fields carry device quirk
 * flags and the parked codecs shared by all instances.
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class HardwareCodec {
	/**
	 * Compared case-insensitively in prepareMediaFormat to select the AAC path, as MIME_TYPE_H264
	 * selects the video path.
	 */
	public final static String MIME_TYPE_AAC = "audio/mp4a-latm";
	/**
	 * Device quirk flags are static and set once by loadSpecifics, which runs from the static
	 * initializer before any instance exists.
	 */
	private static boolean mRemoveNalTypeNine = false;
	/**
	 * When set, SPS data from avcC init data and from in-band Annex-B streams is re-parsed,
	 * profile_idc is raised to at least 100, and the buffering limits are raised to
	 * num_ref_frames.
	 */
	private static boolean mForceHighProfile = false;
	/**
	 * Makes both codec searches, and the reuse check in the constructor, treat a decoder as
	 * lacking adaptive playback.
	 */
	private static boolean mForceNonAdaptive = false;
	/**
	 * With an adaptive decoder, createCodec writes a nonzero "max-input-size"; otherwise it writes
	 * 0.
	 */
	private static boolean mSetMaxInputSize = false;

	public static final String MIME_TYPE_H264 = "video/avc";

	/**
	 * May be taken over from sMediaCodecPerType in the constructor and handed back to that map by
	 * close, so it can outlive this instance.
	 */
	private MediaCodec mCodec = null;
	private MediaFormat mFormat = null;
	private MediaFormat mOutputFormat = null;
	/**
	 * Defaults are replaced by the constructor arguments; extractAACInfo reads both fields when it
	 * builds an AudioSpecificConfig.
	 */
	private int mSampleRate = 48000;
	private int mChannels = 2;
	private int mCodecTag = 0;
	private String mType = null;
	/**
	 * True when a MediaCrypto exists. It selects queueSecureInputBuffer and steers findCodecName,
	 * so it must be set before createCodec runs.
	 */
	private boolean mEncrypted = false;
	private static final String TAG = "HardwareCodec";
	/**
	 * Byte width of the length prefix on each NAL unit in avcC-framed packets, from 1 to 4. It is
	 * taken from the low two bits of init-data byte 4, plus one.
	 */
	private int mNalUnitLengthSize = 4;
	/**
	 * Signaled means an end-of-stream input buffer has been queued. Received means the decoder
	 * returned a buffer flagged end of stream; the next real packet then flushes the codec first.
	 */
	private boolean mEndOfStreamSignaled = false;
	private boolean mEndOfStreamReceived = false;

	/**
	 * Filled only under sOldAPI (SDK below 21), where buffers are reached by index into these
	 * arrays instead of through getInputBuffer/getOutputBuffer.
	 */
	private ByteBuffer[] mInputBuffers = null;
	private ByteBuffer[] mOutputBuffers = null;
	
	/**
	 * Parameter sets from avcC init data, each stored behind a 00 00 00 01 start code. They are
	 * injected ahead of stream data while mSentPPS is false.
	 */
	private ByteBuffer mSPS = null;
	private ByteBuffer mPPS = null;
	
	/**
	 * State for the Annex-B SPS scan in enqueueInputBuffer. It is set when a non-SPS NAL is seen
	 * before any SPS, so the next NAL moves the copy start past it.
	 */
	private boolean remove_previous_nal = false;
	
	private int mWidth;
	private int mHeight;
	private ByteBuffer mInitData = null;
	/**
	 * Once true, no more SPS/PPS is injected. flush and recreateCodec reset it, and so does the
	 * constructor when it reuses a codec.
	 */
	private boolean mSentPPS = false;
	/**
	 * -1 until known. For avcC streams it becomes the dts of the first IDR packet; the other path
	 * sets it to 0. Input pts is queued minus this offset and output pts gets it added back, for
	 * example dts 90000 and pts 93000 queue as 3000 and come out as 93000.
	 */
	private long mDtsOffset = -1;
	/**
	 * Non-empty inputs queued minus outputs dequeued. decodeFrame uses it to choose between
	 * retrying and sleeping, and to detect a stalled audio decoder.
	 */
	private int mEnqueued = 0;
	private String mCodecName = null;
	private int mMaxInputSize = -1;
	private boolean mIsVideo = false;
	
	/**
	 * When true, the reuse check and both searches accept a decoder without checking adaptive
	 * playback.
	 */
	private static boolean mWhitelisted = false;
	private boolean mGotOneFrame = false;
	/**
	 * False until the first IDR (avcC path) or the first ADTS header has been handled. Other
	 * packets set it on first use.
	 */
	private boolean mStarted = false;
	private boolean mIsAvc = false;
	private boolean mIsADTS = false;
	private boolean mCodecStarted = false;
	/**
	 * While true, createCodec sets no "max-width"/"max-height" keys.
	 */
	private static boolean mNoMaxResolution = true;
	/**
	 * Static although set per constructor call, so every new instance overwrites the value the
	 * searches see.
	 */
	private static boolean mUseNonAdaptive;
	private static boolean mRetryCreate = false;
	/**
	 * Forces the format's width and height to 1920x1088 regardless of the stream size.
	 */
	private static boolean useMaxWidth = false;
	
	/**
	 * Parked state per MIME type: the started codec, its offsets, its counts and the set of output
	 * indices still held. close fills these maps and the constructor empties them for its own
	 * type.
	 */
	private static HashMap<String, MediaCodec> sMediaCodecPerType = new HashMap<String, MediaCodec>();
	private static HashMap<String, Long> sDtsOffsetPerType = new HashMap<String, Long>();
	private static HashMap<String, Long> sLastDtsPerType = new HashMap<String, Long>();
	private static HashMap<String, Integer> sEnqueuedPerType = new HashMap<String, Integer>();
	private static HashMap<String, HashMap<Integer, Boolean>> sOuputsPerType = new HashMap<String, HashMap<Integer,Boolean>>();
	/**
	 * Weak reference to the surface of the last parked video codec. A constructor with a different
	 * or collected surface releases every parked codec.
	 */
	private static WeakReference<Surface> sCurrentSurface = null;
	/**
	 * SDK below 21 uses the buffer-array API.
	 */
	private static boolean sOldAPI = Build.VERSION.SDK_INT < 21;
	private static boolean sRenderTime = Build.VERSION.SDK_INT >= 21;
	private Surface mSurface = null;
	private long mLastPts = -1;
	private long mLastDts = 0;
	/**
	 * Single-element out parameter for enqueueInputBuffer; a value of 1 means the packet was
	 * dropped, which decodeFrame reports as -104.
	 */
	private int[] mDrop = new int[1];
	private MediaCrypto mCrypto = null;
	private boolean mRequireSecure = false;
	private static boolean mAlwaysUseSecure = false;
	private boolean mGotPic = false;
	/**
	 * Output buffer indices handed to the caller and not yet released, keyed by index.
	 */
	private HashMap<Integer, Boolean> mOutputed = new HashMap<Integer, Boolean>();
	private HashMap<Long, Long> mDtsToPts = new HashMap<Long, Long>();
	private static boolean mIsBTV = false;
	/**
	 * Set when the codec reports INFO_OUTPUT_BUFFERS_CHANGED. decodeFrame only recreates a
	 * backed-up audio codec while this is still false.
	 */
	private boolean mOutputFormatChanged = false;
	
	/**
	 * Serializes configure, start and queueSecureInputBuffer across instances on mSecureLock. It
	 * is on for SDK 26 and above, and loadSpecifics can turn it on for more devices.
	 */
	private static boolean mSynchronizeForSecureQueueBuffer = false;
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;
	private int mMaxFrameSize = 0;
	private MediaCodecInfo.CodecCapabilities mCapabilities = null;
	/**
	 * Wall-clock time of the last output. Long.MAX_VALUE makes the elapsed time negative, which
	 * counts as "recent" in decodeFrame's 200 ms test.
	 */
	private long mLastOutput = Long.MAX_VALUE;
	private int mNumRefFrames = 100;
	private boolean mIgnoreSPSInStream = false;
	/**
	 * Largest (pts - dts) / duration + 1 seen so far, for example a 80 ms lead at 40 ms per frame
	 * gives 3.
	 */
	private int mCacheSize = 1;
	/**
	 * Guards the static parked-codec maps in clearCodecs and close.
	 */
	private static Object sCodecsLock = new Object();
	/**
	 * FIFO of decoded-output descriptors built by dequeueBuffer, handed out one per decodeFrame
	 * call.
	 */
	private List<Object[]> mOutputs = new ArrayList<Object[]>();
	public boolean forceHardwareIfPossible = false;
	/**
	 * While true, the constructor skips the adaptive check, so a reused video codec is always
	 * drained and recreated.
	 */
	private static boolean mForceCodecRecreation = false;
	private boolean mHasNal6 = false;
	private boolean mAdaptive = false;
	/**
	 * When positive, rewritten in-band SPS data gets max_dec_frame_buffering and
	 * num_reorder_frames set to this value.
	 */
	private static int  mLimitRefFrameBuffering = 0;
	
	/**
	 * Runs at class load, so quirk flags are fixed before the first constructor.
	 */
	static
	{
		String product = android.os.Build.PRODUCT;
		if (product!=null && product.contains("Bouygtel"))
			mIsBTV  = true;
		if (Build.VERSION.SDK_INT >= 26)
			mSynchronizeForSecureQueueBuffer = true;
		// Static initializers run in source order, so fields declared below with an initializer
		// are assigned again after this call. mSendSPSPPSSeparately has no initializer and keeps
		// what loadSpecifics sets.
		loadSpecifics();
	}
	
	/**
	 * Set when a reused video codec lacks adaptive playback. decodeFrame then drains its remaining
	 * outputs and recreates it before accepting new packets.
	 */
	private boolean mRecreateCodec = false;
	/**
	 * Per-subsample clear and encrypted byte counts gathered while a packet is copied, turned into
	 * CryptoInfo arrays just before queueing.
	 */
	private ArrayList<Integer> encrypted = new ArrayList<Integer>();
	private ArrayList<Integer> clear = new ArrayList<Integer>();
	private static long sAudioCreated = 0;
	private static long sVideoCreated = 0;
	/**
	 * Scratch for header peeks. Up to 16 bytes are copied into tmp and the reader is reset before
	 * parsing them.
	 */
	private byte[] tmp = new byte[16];
	private BitReader reader = new BitReader(new ByteArrayInputStream(tmp));
	/**
	 * Allocated on first use for NAL length prefixes that are neither 2 nor 4 bytes long.
	 */
	private byte[] bsize;
	private int val;
	/**
	 * Lock shared by all instances for secure configure, start and queue calls.
	 */
	private static Object mSecureLock = new Object();
	
	/**
	 * Order matters here: prepareMediaFormat sets mIsVideo, mIsAvc and the sizes, and mEncrypted
	 * is set before any codec search. Throws when no decoder is found or the new codec cannot be
	 * configured or started.
	 */
	public HardwareCodec(String type, Surface surface, UUID keyScheme,
			byte[] keyData, int width, int height, int sampleRate, int channels, int codecTag, ByteBuffer initData, 
			boolean forceHardware) throws Exception {
		
		mType = type;
		mFormat = new MediaFormat();
		mSurface = surface;
		// forceHardwareIfPossible is still false here, because field initializers run before the
		// constructor body.
		mUseNonAdaptive = forceHardware || forceHardwareIfPossible;
		mSampleRate = sampleRate;
		mChannels = channels;
		mCodecTag = codecTag;
		
		// MediaCrypto is built only when both scheme and key data are given. Its secure-decoder
		// requirement later decides whether a secure decoder must be chosen.
		if (keyScheme != null && keyData != null)
		{
			mCrypto = new MediaCrypto(keyScheme, keyData);
			mRequireSecure = mCrypto.requiresSecureDecoderComponent(mType);
		}
		
		prepareMediaFormat(type, width, height, sampleRate, channels, codecTag, initData);
		
		// Parked codecs are configured against a specific surface, so a missing, collected or
		// different surface releases them all and clears their state.
		if (sCurrentSurface==null || sCurrentSurface.get()==null || sCurrentSurface.get()!=mSurface)
		{
			for (MediaCodec c : sMediaCodecPerType.values())
			{
				try{c.release();}catch(Exception e){}
			}
			
			sMediaCodecPerType.clear();
			sDtsOffsetPerType.clear();
			sEnqueuedPerType.clear();
			sOuputsPerType.clear();
			sLastDtsPerType.clear();
			sCurrentSurface = null;
		}
		
		if (mCrypto!=null)
			mEncrypted = true;
		
		// Removing, rather than reading, the parked entries keeps a second instance of the same
		// type from picking up the same codec.
		Long dtsO = sDtsOffsetPerType.remove(mType);
		Integer enqueued = sEnqueuedPerType.remove(mType);
		MediaCodec mc = sMediaCodecPerType.remove(mType);
		Long lastDts = sLastDtsPerType.remove(mType);
		HashMap<Integer, Boolean> outputs = sOuputsPerType.remove(mType);
		if (outputs != null) 
			mOutputed = outputs; 

		// A getCapabilitiesForType failure leaves isAdaptive false. On SDK below 19, or while
		// mForceCodecRecreation is set, it also stays false.
		boolean isAdaptive = false;
		try
		{
		if (Build.VERSION.SDK_INT >= 19 && !mForceCodecRecreation)
			if (!mWhitelisted)
				isAdaptive = mc!=null && mc.getCodecInfo()!=null && mc.getCodecInfo().getCapabilitiesForType(mType).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback) && !mForceNonAdaptive;
			else
				isAdaptive = true;
		}catch(Exception e){}

		//try to reuse old one if possible
		if (mc!=null)
		{
			// The parked codec is still started, so createCodec must not start it again. mSentPPS
			// false makes the new stream's SPS/PPS go in ahead of its data.
			try
			{
				mCodec = mc;
			    mCodecStarted = true;
				mSentPPS = false;
				
				if (dtsO!=null)
					mDtsOffset = dtsO;
				if (lastDts != null)
					mLastDts = lastDts;
				if (enqueued!=null)
					mEnqueued = enqueued;

				if (sOldAPI)
				{
					mInputBuffers = mc.getInputBuffers();
					mOutputBuffers = mc.getOutputBuffers();
				}
			}catch(Exception e){
				Log.e(TAG,"exception when trying to reuse codec: "+e.getMessage());
				e.printStackTrace();
			}
			finally{
				// mCodec is still null only if an exception came before the assignment; the parked
				// codec is then released, not leaked.
				if (mCodec==null)
					mc.release();
			}
		}
		
		// A non-adaptive decoder cannot change streams in place. It is told to end its stream, and
		// decodeFrame hands out its remaining outputs before recreating it. mLastOutput starts the
		// 200 ms wait window now.
		if (mIsVideo && !isAdaptive && mCodec!=null)
		{
			Log.e(TAG, "Codec does not support adaptive playback, release and create a new one");
			//send EOS, the codec is recreated once all outputs are back
			mRecreateCodec = true;
			mLastOutput = System.currentTimeMillis();
			mSentPPS = true;	
			try{
				if (enqueueInputBuffer(null, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, mDrop))
					mEndOfStreamSignaled  = true;
			}catch(Exception e){}
		}
		
		// Reached when nothing was reused or reuse failed. The non-adaptive case keeps its old
		// codec until decodeFrame recreates it.
		if (mCodec==null)
			createCodec();
		
		if (!mIsVideo)
			sAudioCreated  = System.currentTimeMillis();
	}
	
	/**
	 * Flushes and releases every parked codec and forgets the remembered surface, so the next
	 * constructor always creates fresh.
	 */
	public static void clearCodecs() 
	{
		synchronized(sCodecsLock)
		{
			try{
				for (MediaCodec c : sMediaCodecPerType.values())
				{
					try{
						c.flush();
					}catch(Exception e){}
					
					try{
						c.release();
					}catch(Exception e){}
				}
				
				sMediaCodecPerType.clear();
				sDtsOffsetPerType.clear();
				sEnqueuedPerType.clear();
				sOuputsPerType.clear();
				sCurrentSurface = null;
			}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Picks a decoder, creates it by name, configures it from mFormat and starts it unless it is
	 * already running. Throws when no decoder is found, configure fails (the codec is then
	 * released) or start fails.
	 */
	private void createCodec() throws Exception
	{				
		// The search also fills mAdaptive, mMaxWidth, mMaxHeight, mMaxFrameSize and mCapabilities,
		// which the format keys below use.
		String cName = findCodecName();
		
		if (cName == null)
		{
			Log.e(TAG, "cannot use hardware codecs for type: "+mType);
			throw new Exception("hardware codec unavailable for type: "+mType); 
		}
		else
            mCodecName = cName;

		if (mCodecName!=null)
	    	mCodec = MediaCodec.createByCodecName(mCodecName);
		
		// A fresh codec has nothing pending, so the count and the held-index map restart.
		mEnqueued = 0;
		mOutputed = new HashMap<Integer, Boolean>();
		  
		// For example, with mMaxWidth 0 and a 1280x720 stream this sets 1920x1088, while a
		// 3840-wide stream keeps 3840.
		if (mIsVideo && (mAdaptive || mWhitelisted) && Build.VERSION.SDK_INT > 18 && !mNoMaxResolution)
		{
			int maxWidth = Math.max(mMaxWidth == 0 ? 1920 : mMaxWidth, mWidth);
			int maxHeight = Math.max(mMaxHeight == 0 ? 1088 : mMaxHeight, mHeight);
			mFormat.setInteger("max-width", maxWidth);
			mFormat.setInteger("max-height", maxHeight);
		}
		
		
		// For example, 1920 * 1088 * 3 / 4 = 1,566,720 bytes is below the 2 MiB cap, so it is used
		// as is.
		if (Build.VERSION.SDK_INT >= 21)
		{
			int maxWidth = mMaxWidth == 0 ? 1920 : mMaxWidth;
			int maxHeight = mMaxHeight == 0 ? 1088 : mMaxHeight;
			
			if (mSetMaxInputSize && mAdaptive)
			{
				mFormat.setInteger("max-input-size", Math.min(maxWidth * maxHeight * 3 / 4, 2*1024*1024));
			}
			else
			{
				mFormat.setInteger("max-input-size", 0);
			}
		}
		else
		{
			// mMaxFrameSize comes from maxH264DecodableFrameSize in the legacy search; 0 falls
			// back to 1,566,720.
			if (mSetMaxInputSize && mAdaptive)
				mFormat.setInteger("max-input-size", mMaxFrameSize == 0 ? 1920 * 1088 * 3 / 4 : mMaxFrameSize);
			else
				mFormat.setInteger("max-input-size", 0);
		}
		
		// Only video gets a surface, and only while it is valid; audio is configured with no
		// surface.
		if (mSynchronizeForSecureQueueBuffer)
		{
			synchronized (mSecureLock) 
			{
				try{
					mCodec.configure(mFormat, mSurface!=null && mIsVideo ? (mSurface!=null && mSurface.isValid() ? mSurface : null) : null, mCrypto, 0);
				}catch(Exception ex){
					mCodec.release();
					ex.printStackTrace();
					throw new Exception("could not configure codec " + ex.getMessage());
				}
			}
		}
		else
		{
			try{
				mCodec.configure(mFormat, mSurface!=null && mIsVideo ? (mSurface!=null && mSurface.isValid() ? mSurface : null) : null, mCrypto, 0);
			}catch(Exception ex){
				mCodec.release();
				ex.printStackTrace();
				throw new Exception("could not configure codec " + ex.getMessage());
			}
		}
		
		// Scaling mode only applies to surface output.
		if (mIsVideo && mSurface != null)
		{
			mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		}
		
		// recreateCodec clears mCodecStarted before calling here, so recreated codecs are started;
		// a reused codec skips this step.
		if (!mCodecStarted)
		{
			try{
				if (mSynchronizeForSecureQueueBuffer)
				{
					synchronized (mSecureLock) 
					{
						mCodec.start();
					}
				}
				else
				{
					mCodec.start();
				}
					
				mCodecStarted = true;

				if (sOldAPI)
				{
					mInputBuffers = mCodec.getInputBuffers();
					mOutputBuffers = mCodec.getOutputBuffers();
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "could not start codec "+mType+": "+e.getMessage());
				throw new Exception("could not start codec " + e.getMessage());
			}	
		}
		
	}

	/**
	 * Loops past format and buffer-set change events until it gets one real output or a negative
	 * status. A real output is turned into a descriptor appended to mOutputs. The timeout is in
	 * microseconds; callers pass twice the frame duration or 1000.
	 */
	private void dequeueBuffer(int timeout) 
	{		
		BufferInfo info = new BufferInfo();
		
		if (!mCodecStarted)
			return;
		
		boolean done = true;
		while (done)
		{
			int outIndex = -1;
			
			try
			{
				// A codec in an illegal state is torn down and rebuilt, and this call yields
				// nothing.
				outIndex = mCodec.dequeueOutputBuffer(info, timeout);
			}catch(IllegalStateException ex){
				ex.printStackTrace();
				Log.e(TAG, "Illegal state exception when calling dequeue output (will restart codec="+mType+"/"+mCodecName + "), enqueued="+mEnqueued);
				recreateCodec();
				return;
			}
			
	        // crop-right and crop-bottom are inclusive coordinates, so the descriptor width is
	        // crop-right + 1, for example 1919 gives 1920.
	        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
	        {
	        	mOutputFormat = mCodec.getOutputFormat();
	        	
	        	if (mOutputFormat.containsKey("crop-left"))
	        		mCropLeft = mOutputFormat.getInteger("crop-left");
	        	if (mOutputFormat.containsKey("crop-top"))
	        		mCropTop = mOutputFormat.getInteger("crop-top");
	        	if (mOutputFormat.containsKey("crop-right"))
					mCropRight = mOutputFormat.getInteger("crop-right");
	        	if (mOutputFormat.containsKey("crop-bottom"))
	        		mCropBottom = mOutputFormat.getInteger("crop-bottom");
	        	
	        	continue;
	        } 
	        else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
	        {
	        	// Under the old API the buffer array is replaced, so queued descriptors pointing
	        	// into the old array are discarded.
	        	mOutputFormatChanged = true;
	        	if (sOldAPI)
	        	{
	        		if (mOutputs.size()>0)
	        			mOutputs.clear();
	        	
			        mOutputBuffers = mCodec.getOutputBuffers();
	        	}
	        	continue;
	        }
	        
	        // Any other negative status, such as no output ready, ends the loop without output.
	        done = false;
	        
	        if (outIndex >= 0)
	        {
	        	if (sOldAPI)
	        	{
        			if (mOutputBuffers==null)
        				mOutputBuffers = mCodec.getOutputBuffers();
	        	}
	        	
	            mGotOneFrame = true;
	        
				// Covers codecs that deliver a buffer before reporting a format change, so width,
				// height and crop still have a source.
				if (mOutputFormat == null)
	        	{
	        		mOutputFormat = mCodec.getOutputFormat();
	        		
	        		if (mOutputFormat.containsKey("crop-left"))
	            		mCropLeft = mOutputFormat.getInteger("crop-left");
	            	if (mOutputFormat.containsKey("crop-top"))
	            		mCropTop = mOutputFormat.getInteger("crop-top");
	            	if (mOutputFormat.containsKey("crop-right"))
						mCropRight = mOutputFormat.getInteger("crop-right");
	            	if (mOutputFormat.containsKey("crop-bottom"))
	            		mCropBottom = mOutputFormat.getInteger("crop-bottom");
	        	}
				
	        	// Noted so that the next real packet flushes the codec before queueing.
	        	if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) 
	        	{
	        		Log.e(TAG, "end of stream received");
	        		mEndOfStreamReceived = true;
	        	}
	        	
	        	ByteBuffer buf = sOldAPI ? mOutputBuffers[outIndex] : mCodec.getOutputBuffer(outIndex);
	        	
	        	// Descriptor layout: 0 buffer, 1 offset, 2 size, 3 pts in stream time, 4 flags, 5
	        	// width and 6 height (null for audio), 7 this instance, 8 buffer index for
	        	// releaseBuffer, 9 output format.
	        	Object[] outputInfo = new Object[10];
				Long pts = info.presentationTimeUs + (mDtsOffset == -1 ? 0 : mDtsOffset);

				if (pts!=null)
	        	{
					mLastPts = pts;
					mGotPic = true;
	        	}
				
	        	outputInfo[0] = buf;
            	outputInfo[1] = info.offset;
            	outputInfo[2] = info.size;
            	outputInfo[3] = pts;
            	outputInfo[4] = info.flags;
            	outputInfo[5] = (mIsVideo ? (mCropRight != 0 ? (mCropRight+1) : mOutputFormat.getInteger("width")) : null);
            	outputInfo[6] = (mIsVideo ? (mCropBottom != 0 ? (mCropBottom+1) : mOutputFormat.getInteger("height")) : null);
            	outputInfo[7] = this;
            	outputInfo[8] = outIndex;
            	outputInfo[9] = mOutputFormat;

            	mOutputs.add(outputInfo);
            	
            	// Balances the increment made when a non-empty input buffer was queued.
            	mEnqueued--;
            	mLastOutput = System.currentTimeMillis();
	        }
		}
	}
	
	/**
	 * Returns true when the packet was used up (queued, discarded, or the stream end signaled),
	 * and false when the caller must offer the same packet again: no free input buffer, a
	 * config-only buffer or a codec reconfigure was done instead, or a non-crypto queue error.
	 * CryptoException propagates. The flags argument is not read.
	 */
	private boolean enqueueInputBuffer(ByteBuffer packet, MediaCodec.CryptoInfo info, 
			long dts, long pts, long duration,
			int type, int flags, int[] drop) 		
	{
		ByteBuffer inputBuffer = null;
		int inputBufferIndex = -1;
		boolean drop_packet = false;
		// A type value of 1 marks a key frame.
		int current_bufferflags = type == 1 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
		int subSampleCount = 0;
		encrypted.clear();
		clear.clear();
		
		// Started lazily here because an ADTS reconfigure leaves the codec configured but stopped.
		// If start fails the packet is dumped.
		if (!mCodecStarted)
		{
			try{
				mCodec.start();
				
				mCodecStarted = true;
				if (sOldAPI)
				{
				   mInputBuffers = mCodec.getInputBuffers();
				   mOutputBuffers = mCodec.getOutputBuffers();
				}
				
			} catch (Exception e) {
				Log.e(TAG, "could not start codec !!, dumping packet");
				return true;
			}	
		}
		
		// Zero timeout: a busy codec returns a negative index at once and the caller retries.
		try{inputBufferIndex=mCodec.dequeueInputBuffer(0);}catch(IllegalStateException ex){
			Log.e(TAG, "Illegal state Exception when calling dequeue buffer ("+mType+"): "+ex.getMessage());
			if (recreateCodec() == 0)
			    Log.e(TAG, "recreated codec: "+mType);
			else
				Log.e(TAG, "recreated codec failed: "+mType);

			return false;
		}
		
		if (inputBufferIndex >= 0)
		{
			inputBuffer = sOldAPI ? mInputBuffers[inputBufferIndex] : mCodec.getInputBuffer(inputBufferIndex);
			
			// Old-API buffers keep their previous position and limit, so they are cleared before
			// writing.
			if (sOldAPI)
			  inputBuffer.clear();
			
			// A null packet means end of stream: an empty buffer carrying only that flag is
			// queued.
			if (packet == null)
			{
				mCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				return true;
			}
			
			int inputPosition = 0;
			
			// After the decoder has emitted end of stream it must be flushed before it takes new
			// input.
			if (mEndOfStreamReceived)
			{
				mEndOfStreamReceived = false;	
				mCodec.flush();
			}
			
			if (mIsAvc)
			{
				// Config is queued alone as a CODEC_CONFIG buffer at time 0, and false is returned
				// so the caller resends the same packet into the next buffer. Under the old API
				// one output poll follows.
				if (!mSentPPS && mSPS!=null)
				{
					mSPS.clear();
					mPPS.clear();
					inputPosition = inputBuffer.position();

					inputBuffer.put(mSPS);
	        		subSampleCount++;
	        		clear.add(inputBuffer.position() - inputPosition);
	        		encrypted.add(0);
	        		inputPosition = inputBuffer.position();
	        		inputBuffer.put(mPPS);
	        		clear.add(inputBuffer.position() - inputPosition);
	        		encrypted.add(0);
	        		subSampleCount++;
	        		inputPosition = inputBuffer.position();
					current_bufferflags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
					
					int size = inputBuffer.position();
					inputBuffer.position(0); inputBuffer.mark(); inputBuffer.limit(size);

					current_bufferflags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
					mCodec.queueInputBuffer(inputBufferIndex, 0, 
							size, 
							0, 
							current_bufferflags);
					mSentPPS = true;
					
					if (sOldAPI)
						dequeueBuffer(1000);
					
					return false;
				}
				
				// Each pass reads one length prefix and copies that NAL behind a 4-byte start
				// code.
				int nalSize = 0;
				int nalType = -1;
				int subSampleRound = 0;
				
				//length prefixed NAL units are rewritten with 00 00 00 01 start codes
				while (packet.remaining() > 0)
				{
					nalSize = 0;
					
					if (mNalUnitLengthSize==4)
						nalSize = packet.getInt();
					else if (mNalUnitLengthSize==2)
						nalSize = packet.getShort() & 0xFFFF;
					else
					{
						if (bsize==null)
							bsize = new byte[mNalUnitLengthSize];
						
						packet.get(bsize);

						// Example for a 3-byte length 00 01 02: 0<<16 + 1<<8 + 2 = 258. The bytes
						// are read as unsigned values, so each byte adds 0 to 255 at its place.
						for (int i = 0; i < mNalUnitLengthSize; i++)
							nalSize += (bsize[i] & 0xFF) << ((mNalUnitLengthSize-i-1)*8);
					}
					
					// A negative size, or one longer than what is left, stops the conversion; NALs
					// already copied are still queued.
					if (nalSize<0 || nalSize > packet.remaining())
					{	
						break;
					}
					
					// Until the first IDR, the NAL header byte is peeked to decide on config
					// injection and skipping. The finally block restores the position to the start
					// of the payload.
					if (!mStarted)
					{
						try{
							packet.mark();
							packet.get(tmp, 0, Math.min(nalSize, tmp.length));
							reader.reset();
							nalType = reader.readByte() & 0x1f;	
							if (nalType == 1)
							{
								reader.readUE();
								reader.readUE();
							}
							else if (nalType == 5)
							{
								//send codec config here
								if (!mSentPPS && mSPS!=null)
								{
									// The parameter sets go into the same buffer just before the
									// IDR slice, which is flagged both CODEC_CONFIG and KEY_FRAME.
									mSPS.clear();
									mPPS.clear();
									inputPosition = inputBuffer.position();

									inputBuffer.put(mSPS);
					        		subSampleCount++;
					        		clear.add(inputPosition);
					        		encrypted.add(0);
					        		inputPosition = inputBuffer.position();
					        		inputBuffer.put(mPPS);
					        		clear.add(inputBuffer.position() - inputPosition);
					        		encrypted.add(0);
					        		inputPosition = inputBuffer.position();
					        		subSampleCount++;
									current_bufferflags |= (MediaCodec.BUFFER_FLAG_CODEC_CONFIG | MediaCodec.BUFFER_FLAG_KEY_FRAME);
									mSentPPS = true;
								}
								
								// The first IDR's dts becomes the timestamp base for the whole
								// stream.
								if (mDtsOffset==-1)
								   mDtsOffset = dts;
								
								mStarted = true;
							}
							else if (nalType==7)
							{
								// An in-band SPS arriving before any config marks this buffer as
								// CODEC_CONFIG.
								if (!mSentPPS && !mIgnoreSPSInStream)
								{
									current_bufferflags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
									mSentPPS = true;
								}
								else if (mIgnoreSPSInStream)
								{
									//skip this NAL unit and remove it from the clear data of its subsample
									packet.reset();
									// The SPS, or the PPS below, is skipped. Its bytes plus its
									// prefix come off the current subsample's clear count, for
									// example a 20-byte NAL with a 4-byte prefix turns 40 clear
									// bytes into 16. When they cover the whole count, accounting
									// moves to the next subsample.
									packet.position(packet.position() + nalSize);
									packet.mark();
									
									if (info!=null && info.numSubSamples>0)
									{
										if (info.numBytesOfClearData[subSampleRound] <= (nalSize + mNalUnitLengthSize))
											subSampleRound++;
										else
										{
											info.numBytesOfClearData[subSampleRound] -= (nalSize + mNalUnitLengthSize);
										}
									}
									continue;
								}
							}
							else if (nalType == 8)
							{
								if (mIgnoreSPSInStream)
								{
									packet.reset();
									packet.position(packet.position() + nalSize);
									packet.mark();
									
									if (info!=null && info.numSubSamples>0)
									{
										if (info.numBytesOfClearData[subSampleRound] <= (nalSize + mNalUnitLengthSize))
											subSampleRound++;
										else
										{
											info.numBytesOfClearData[subSampleRound] -= (nalSize + mNalUnitLengthSize);
										}
									}
									continue;
								}
							}
						}catch(IOException ex){
							ex.printStackTrace();
						}finally{
							packet.reset();
						}
					}
					
					// The 4-byte start code replaces the length prefix, so the output grows by 4 -
					// mNalUnitLengthSize bytes per NAL.
					inputBuffer.put((byte)0);
					inputBuffer.put((byte)0);
	        		inputBuffer.put((byte)0);

	        		inputBuffer.put((byte) 1);

	        		// A NAL running past the packet's capacity drops the rest of the packet, and
	        		// the input buffer is not queued.
	        		if (packet.position()+nalSize > packet.capacity())
	        		{
	        			Log.e(TAG, "error of input size for this packet");
	        			return true;
	        		}
	        		else
	        		{
	        			try{
	        				int avail = inputBuffer.capacity() - inputBuffer.position();
	        				if (nalSize > avail)
	        					Log.e(TAG, "error when copying to input, avail is "+avail+" but need "+nalSize);
	        				// The limit makes put copy exactly this NAL; it is restored to
	        				// capacity after the copy.
	        				packet.limit(packet.position()+nalSize);
	        			}catch(Exception ex){
	        				ex.printStackTrace();
	        				Log.e(TAG, "error setting limit on input, position is "+packet.position()+", size to add is "+nalSize+" and capacity is "+packet.capacity());
	        			}
	        			inputBuffer.put(packet);
	        			subSampleCount++;
	        			// For example, with 100 clear bytes left, a 20-byte NAL records the entry
	        			// (24, 0) and leaves 76. A following NAL larger than 76 records (76, that
	        			// subsample's encrypted count) and moves to the next subsample.
	        			if (info!=null)
        				{
        					info.numBytesOfClearData[subSampleRound] += (4 - mNalUnitLengthSize); 
        					if ((nalSize+4)<info.numBytesOfClearData[subSampleRound])
        					{
        						clear.add(nalSize + 4);
        						encrypted.add(0);
        						info.numBytesOfClearData[subSampleRound]-=(nalSize+4);
        					}
        					else
        					{
        						clear.add(info.numBytesOfClearData[subSampleRound]);
        						encrypted.add(info.numBytesOfEncryptedData[subSampleRound]);
        						subSampleRound++;
        					}
        				}
	        			packet.limit(packet.capacity());
	        		}
				}
				
			}
			else
			{
				// Path for raw AAC, ADTS AAC and Annex-B video. sps_start and sps_end stay -1
				// unless an SPS is found.
				sps_start = -1;
				sps_end = -1;
				
				if (!mIsVideo)
				{
					if (mIsADTS)
					{
						// An ADTS frame starts with 0xFF and then a byte whose high nibble is 15
						// and whose layer bits are 0. Anything else is queued as an empty buffer
						// and discarded.
						int packetSize = packet.remaining();
						packet.mark();
						try{
							packet.get(tmp, 0, Math.min(packetSize, 9));
							reader.reset();
							
							if (reader.readByte() != 255)
							{
								Log.e(TAG, "wrong ADTS frame!");
								mCodec.queueInputBuffer(inputBufferIndex, 0, 0, drop_packet ? pts - mDtsOffset : 0, 0);
								return true;
							}
							
							int header = reader.readByte();
							if ((header >> 4) != 15 || (header & 6) != 0)
							{
								Log.e(TAG, "wrong ADTS frame!");
								mCodec.queueInputBuffer(inputBufferIndex, 0, 0, drop_packet ? pts - mDtsOffset : 0, 0);
								return true;
							}
							
							if (!mStarted)
							{
								//configure the codec from the first ADTS header
								int header2 = reader.readByte();
								// These fields come from the first ADTS header. For example, 0x50
								// followed by 0x80 gives object type 2, index 4 (44100) and 2
								// channels, written as the config bytes 0x12 0x10.
								int object_type = (header2 >> 6) + 1;
								int freq_index = (header2 >> 2) & 0xf;
								int channels = ((header2 & 1) << 2) | (reader.readByte() >> 6);
								
								int sr;
								// Index 4 and any index not listed map to 44100.
								switch (freq_index)
								{
									case 0:
										sr = 96000;
										break;
									case 1:
										sr = 88200;
										break;
									case 2:
										sr = 64000;
										break;
									case 3:
										sr = 48000;
										break;
									case 5:
										sr = 32000;
										break;
									case 6:
										sr = 24000;
										break;
									case 7:
										sr = 22050;
										break;
									case 8:
										sr = 16000;
										break;
									case 9:
										sr = 12000;
										break;
									default:
										sr = 44100;
								}
								
								// Same AudioSpecificConfig layout as extractAACInfo. For object
								// type 5 an SBR index three below the rate index is added.
								ByteArrayOutputStream byte3 = new ByteArrayOutputStream(2);
								byte3.write(((object_type & 0x1F) << 3) | ((freq_index >> 1) & 0x07));
								
								if (object_type == 5)
								{
									int sbr_index = freq_index - 3;
									byte3.write(((freq_index & 0x1) << 7) | ((channels & 0xF) << 3) | ((sbr_index >> 1) & 0x07));
									byte3.write(((sbr_index & 0x1) << 7) | 0x08);
									byte3.write(0);
								}
								else
									byte3.write(((freq_index & 0x1) << 7) | ((channels & 0xF) << 3));
								
								byte[] conf = byte3.toByteArray();
								mFormat.setByteBuffer("csd-0", ByteBuffer.wrap(conf));
								mFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sr);
								mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
								
								// The new csd-0 needs a fresh configure. The codec is recreated
								// under the old API and reset on newer ones, left stopped, and
								// false is returned so the packet is resent.
								if (sOldAPI)
								{
									String codecName = mCodecName;
									mCodec.release();
									try{
										if (codecName != null)
											mCodec = MediaCodec.createByCodecName(codecName);
										else
											mCodec = MediaCodec.createDecoderByType(mType);
									}catch(Exception ex){
										Log.e(TAG, "error re-creating audio codec");
										return false;
									}
								}
								else
									mCodec.reset();
								
								// No surface here because this path is only reached for audio.
								mCodec.configure(mFormat, null, mCrypto, 0);
								mCodecStarted = false;
								mOutputFormat = null;
								mStarted = true;
								return false;
							}
							
							packet.reset();
						}catch(Exception ex){
							packet.reset();
						}
					}
				}
				else
				{
					// Scans start codes for the SPS. sps_start marks the SPS header byte and
					// sps_end the 00 00 00 01 start code of the NAL that follows it.
					packet.order(ByteOrder.BIG_ENDIAN);
					packet.mark();
					// The scan runs only while config is unsent or high profile is forced;
					// otherwise the packet is copied untouched.
					if (mForceHighProfile || !mSentPPS)
					{
						remove_previous_nal = false;
						while (packet.remaining() > 0)
						{
							if (packet.get() != 0 || packet.get() != 0 || packet.get() != 0)
								continue;
							
							while (packet.get() != 1)
								continue;
							
							int nalType = packet.get() & 0x1f;
							
							// Moving the mark to this NAL's start code makes the copy after reset
							// skip every NAL before it.
							if (remove_previous_nal)
							{
								int pos = packet.position();
								packet.position(pos - 5);
								packet.mark();
								packet.position(pos);
								remove_previous_nal = false;
							}
							
							if (nalType == 7)
								sps_start = packet.position()-1;
							else 
							{
								if (!mSentPPS && sps_start < 0)
									remove_previous_nal = true;
								
								if (sps_start >= 0)
								{
									sps_end = packet.position()-5;
									break;
								}
							}
						}
					}
					
					// reset brings the copy start back to the mark, which is either the packet
					// start or the start code chosen above.
					packet.limit(packet.capacity());
					packet.reset();
					
					// The in-band SPS is parsed, then changed as in extractH264Info. Any exception
					// clears new_sps so the original bytes are copied unchanged.
					if ((mForceHighProfile || mLimitRefFrameBuffering > 0) && sps_end>0)
					{
						try{
							new_sps = new SPS();
							byte[] sps_to_parse = new byte[sps_end-sps_start];
							packet.position(sps_start);
							packet.get(sps_to_parse);
							packet.reset();
							new_sps.load(sps_to_parse, 0, sps_to_parse.length);
							if (new_sps.profile_idc<100)
								new_sps.profile_idc = 100;
							if (new_sps.vuiParams!=null)
							{
								new_sps.vuiParams.video_signal_type_present_flag = false;
								new_sps.vuiParams.colour_description_present_flag = false;
								new_sps.vuiParams.chroma_loc_info_present_flag = false;
								
								if (new_sps.vuiParams.bitstreamRestriction!=null)
								{
									// For example, num_ref_frames 4 with max_dec_frame_buffering 2
									// is raised to 4, and a limit of 2 then sets it back to 2.
									if (new_sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering < new_sps.num_ref_frames)
									{
									   new_sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = new_sps.num_ref_frames;
									}
									
									if (mLimitRefFrameBuffering > 0)
									{
										new_sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = mLimitRefFrameBuffering;
									}
									
									
									if (new_sps.vuiParams.bitstreamRestriction.num_reorder_frames < new_sps.num_ref_frames)
									{
									   new_sps.vuiParams.bitstreamRestriction.num_reorder_frames = new_sps.num_ref_frames;
									}
									
									if (mLimitRefFrameBuffering > 0)
										new_sps.vuiParams.bitstreamRestriction.num_reorder_frames = mLimitRefFrameBuffering;
								}
							}
						}catch(Exception ex){new_sps=null;}
					}
				}
        		// A zero offset queues pts unchanged for every packet on this path.
        		mDtsOffset = 0;
        		
        		if (!mStarted)
        			mStarted = true;
        		
        		// Splices the output: bytes before the SPS, the rewritten SPS, then everything
        		// from the next start code on.
        		if (sps_end>0 && new_sps!=null)
        		{
        			packet.limit(sps_start);
        			inputBuffer.put(packet);
        			inputBuffer.put(new_sps.write());
        			packet.limit(packet.capacity());
        			packet.position(sps_end);
        			inputBuffer.put(packet);
        		}
        		else
        			inputBuffer.put(packet);
			}
			
			// Reached once the packet has been written. An unstarted avcC stream (no IDR yet) or a
			// dropped packet instead queues an empty buffer.
			if (mStarted && !drop_packet)
			{
				if (!mSentPPS)
					mSentPPS = true;
				
				// For example, pts - dts = 80 ms with 40 ms frames gives 80 / 40 + 1 = 3.
				if (pts>dts && duration>0)
				{
					val = (int) ((pts-dts)/duration);
					val++;
					if (val>mCacheSize)
						mCacheSize = val;
				}
				
				try{
					// Clear packets are queued with the bytes written so far as their size.
					if (!mEncrypted || info==null)
					{
					    mCodec.queueInputBuffer(inputBufferIndex, 0, 
							inputBuffer.position(), 
							pts - mDtsOffset, 
							current_bufferflags);
					}
					else
					{
						// Nothing was split while copying, as on the non-avcC path, so the whole
						// packet becomes one encrypted subsample with no clear bytes.
						if (subSampleCount==0)
						{
							subSampleCount++;
							clear.add(0);
							encrypted.add(packet.position());
						}
						
						if (info!=null)
						{
							// The caller's subsample arrays are replaced with the counts gathered
							// here, because injected config and start codes change the layout.
							info.numSubSamples = clear.size();
							info.numBytesOfClearData = new int[clear.size()];
							
							for (int i=0;i<clear.size();i++)
								info.numBytesOfClearData[i] = clear.get(i);
							
							info.numBytesOfEncryptedData = new int[clear.size()];
							
							for (int i=0;i<clear.size();i++)
								info.numBytesOfEncryptedData[i] = encrypted.get(i);
						}
						
						// Some devices need secure queueing serialized across instances.
						if (mIsBTV || mSynchronizeForSecureQueueBuffer)
						{
							synchronized(mSecureLock)
							{
								try{
									mCodec.queueSecureInputBuffer(inputBufferIndex, 0, info, 
									        pts - mDtsOffset,
											current_bufferflags);
								}catch(Exception ex){
									throw ex;
								}
							}
						}
						else
						{
							try{
							    mCodec.queueSecureInputBuffer(inputBufferIndex, 0, info, 
									pts - mDtsOffset, 
									current_bufferflags);
							}catch(Exception ex){
								throw ex;
							}
						}

					}
					
					// Empty buffers are not counted, so mEnqueued only tracks inputs that can
					// produce output.
					if (inputBuffer.position()>0)
						mEnqueued++;
	            	
				}catch(Exception ex){
					ex.printStackTrace();
					Log.e(TAG, "could not enqueue buffer ("+mType+"): "+ex.getMessage());
					try{
						// Returns the dequeued input buffer empty so its index is not held.
						// CryptoException is rethrown so decodeFrame can report -105.
						mCodec.queueInputBuffer(inputBufferIndex, 0, 
							0, 
							pts - mDtsOffset, 
							0);
					}catch(Exception e){}
					
					if (ex instanceof MediaCodec.CryptoException)
						throw ex;
					
					
					return false;
				}
			}
			else
			{
				// An empty buffer goes back so the dequeued index is returned, and the packet
				// counts as consumed.
				try
				{
					mCodec.queueInputBuffer(inputBufferIndex, 0, 
							0, 
							drop_packet ? pts - mDtsOffset : 0, 
							0);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					Log.e(TAG, "Exception when queuing empty buffer");
				}
				if (drop_packet)
					drop[0] = 1;
				
				return true;
			}
		}
		else
		{
			return false;
		}
		
		return true;
	}

	/**
	 * On SDK 21 and above the modern list is searched, with every codec included for encrypted
	 * video. The legacy search is used as a fallback only when a secure or encrypted decoder is
	 * wanted and nothing was found.
	 */
	private String findCodecName() 
	{
		String cName = null;
		
		if (Build.VERSION.SDK_INT >= 21)
		{
			cName = findCodecNameV21(mEncrypted && mIsVideo);
			if (mAlwaysUseSecure || mEncrypted)
			{
				if (cName == null)
					cName = findCodecNameV16(mEncrypted && mIsVideo);
			}
		}
		else
			cName = findCodecNameV16(mEncrypted && mIsVideo);
		
		return cName;
	}
	
	/**
	 * Takes the first non-encoder, non-blacklisted decoder for mType that passes the checks. Video
	 * needs adaptive playback or one of the whitelist, encrypted or non-adaptive flags; audio
	 * skips a fixed set of names. A required secure decoder that lacks the secure feature gets
	 * ".secure" appended to its name.
	 */
	@SuppressWarnings("deprecation")
	private String findCodecNameV16(boolean encrypted)
	{
		int numCodecs = MediaCodecList.getCodecCount();
		MediaCodecInfo codecInfo = null;
		String cName = null;
		boolean secure = false;

		search:
		for (int i=0;i<numCodecs;i++) 
		{
			codecInfo = MediaCodecList.getCodecInfoAt(i);
			String[] types = codecInfo.getSupportedTypes();
			
			if (codecInfo.isEncoder())
				continue;
			
			// A blacklisted name is skipped before its capabilities are read.
			if (mBlacklisted.contains(codecInfo.getName()))
			{
				continue;
			}
							
			for (int c=0;c<types.length;c++)
			{
				if (types[c].equals(mType))
				{
					if (mIsVideo)
					{
						try
						{
							if (mBlacklisted.contains(codecInfo.getName()))
							{
								break;
							}
							
							// Capability reads store adaptive support and the decodable frame size
							// for createCodec. The secure feature is only queried on SDK 21 and
							// above.
							mCapabilities = codecInfo.getCapabilitiesForType(mType);

							if (Build.VERSION.SDK_INT >= 19 && mCapabilities != null)
							   mAdaptive = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback) && !mForceNonAdaptive;
							
							try
							{
								mMaxFrameSize = maxH264DecodableFrameSize(mCapabilities);

								if (Build.VERSION.SDK_INT >= 21)
								{
								   secure = codecInfo.getCapabilitiesForType(mType).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
								}
							}catch(Exception e){}
							
							// A decoder that fails this test is passed over and the search
							// continues with the next one.
							if (mAdaptive || mWhitelisted || mEncrypted || mUseNonAdaptive)
							{
								cName = codecInfo.getName();
								break search;
							}
						}catch(Exception ex){
							ex.printStackTrace();
							if (mWhitelisted || mEncrypted || mUseNonAdaptive)
							{
								cName = codecInfo.getName();
								break search;
							}
						}
					}
					else if (!codecInfo.isEncoder())
					{
						String name = codecInfo.getName();
						
						// Matching audio names leave this codec's type loop, so the search moves
						// on to the next codec.
						if ((Build.VERSION.SDK_INT < 21 && "CIPAACDecoder".equals(name)) ||
								"CIPMP3Decoder".equals(name) ||
								"CIPVorbisDecoder".equals(name) ||
								"AACDecoder".equals(name) ||
								"MP3Decoder".equals(name))
							break;
						
						try{
							cName = codecInfo.getName();
							break search;
						}catch(Exception ex){
							ex.printStackTrace();
							cName = codecInfo.getName();
							break search;
						}
					}
					
				}
			}
		}
		
		// secure stays false below SDK 21, so there the suffix depends only on whether a secure
		// decoder is required.
		if (cName!=null)
		{
			if (!secure && (mRequireSecure || mAlwaysUseSecure))
				cName = cName+".secure";
		}
		
		return cName;
	}
	
	/**
	 * Returns the first video decoder for which one acceptance flag holds and which, when a secure
	 * decoder is required, reports secure playback. For audio it keeps the first allowed decoder.
	 * The width cap and height fill mMaxWidth and mMaxHeight for createCodec.
	 */
	@SuppressWarnings("deprecation")
	private String findCodecNameV21(boolean encrypted) 
	{
		String cName = null;

		// ALL_CODECS includes decoders left out of REGULAR_CODECS, such as secure-only ones, which
		// encrypted video needs.
		MediaCodecList lst = new MediaCodecList(encrypted ? MediaCodecList.ALL_CODECS : MediaCodecList.REGULAR_CODECS);
		MediaCodecInfo[] codecs = lst.getCodecInfos();

		for (int i = 0; i < codecs.length; i++)
		{
			MediaCodecInfo codecInfo = codecs[(i % codecs.length)];
			String[] types = codecInfo.getSupportedTypes();
			
			if (codecInfo.isEncoder())
				continue;

			for (int c=0;c<types.length;c++)
			{
				if (types[c].equals(mType))
				{
					if (mIsVideo)
					{
						try
						{
							if (mBlacklisted.contains(codecInfo.getName()))
							{
								break;
							}
							
							mCapabilities = codecInfo.getCapabilitiesForType(mType);
							mAdaptive = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback) && !mForceNonAdaptive;
							boolean secure = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
							// The width is capped at 1920 and the height taken as the largest
							// supported at that width, for example 1920 then whatever
							// getSupportedHeightsFor(1920) allows.
							mMaxWidth = mCapabilities.getVideoCapabilities().getSupportedWidths().getUpper();
							if (mMaxWidth>1920)
								mMaxWidth = 1920;
							mMaxHeight = mCapabilities.getVideoCapabilities().getSupportedHeightsFor(mMaxWidth).getUpper();
							
							// For example, encrypted video with a secure requirement accepts only
							// a decoder reporting FEATURE_SecurePlayback; clear video accepts the
							// first adaptive or flagged decoder.
							if ((mAdaptive || mWhitelisted || mEncrypted || mUseNonAdaptive || mAlwaysUseSecure) && 
									(!mAlwaysUseSecure && (!encrypted || !mRequireSecure) || secure))
								return codecInfo.getName();
						}catch(Exception ex){
							ex.printStackTrace();
							// A capabilities failure only records a fallback name; later decoders
							// can still return directly.
							if (mWhitelisted || mEncrypted || mUseNonAdaptive)
								cName = codecInfo.getName();
						}
					}
					else if (!codecInfo.isEncoder())
					{
						String name = codecInfo.getName();
						
						if ((Build.VERSION.SDK_INT < 21 && "CIPAACDecoder".equals(name)) ||
								"CIPMP3Decoder".equals(name) ||
								"CIPVorbisDecoder".equals(name) ||
								"AACDecoder".equals(name) ||
								"MP3Decoder".equals(name))
							break;
						
						if (mBlacklisted.contains(codecInfo.getName()))
						{
							break;
						}
						
						try{
							mCapabilities = codecInfo.getCapabilitiesForType(mType);
							mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
							
							// Only the first allowed audio decoder is kept, though the loop goes
							// on.
							if (cName==null)
								cName = codecInfo.getName();
							
						}catch(Exception ex){
							ex.printStackTrace();
							if (cName==null)
								cName = codecInfo.getName();
						}
					}
				}
			}
		}

		return cName;
	}
	
	/**
	 * Decoder names both searches pass over.
	 */
	private static ArrayList<String> mBlacklisted = new ArrayList<String>();

	/**
	 * Byte offsets into the current packet for the in-band SPS span, recomputed for each non-avcC
	 * packet.
	 */
	private int sps_start;

	private int sps_end;

	/**
	 * Rewritten in-band SPS, or null when parsing failed.
	 */
	private SPS new_sps;
	

	/**
	 * Walks every decoder that lists video/avc and sets quirk flags from substrings of its name.
	 * Flags set by several matching decoders add up, and for flags given different values in
	 * different branches the last matching decoder wins. An exception ends the walk silently and
	 * keeps what was set so far.
	 */
	private static void loadSpecifics()
	{
		try {
			int numCodecs = MediaCodecList.getCodecCount();
			MediaCodecInfo codecInfo = null;

			for (int i = 0; i < numCodecs; i++) {
				codecInfo = MediaCodecList.getCodecInfoAt(i);
				String[] types = codecInfo.getSupportedTypes();

				for (int c = 0; c < types.length; c++) {
					if (types[c].toLowerCase().equals("video/avc")) {
						if (codecInfo.getName().toUpperCase().contains("OMX.MARVEL")) {
							mRemoveNalTypeNine = true;
							mForceHighProfile = true;

							if ("TVBox".equals(Build.MODEL))
							{
								mSetMaxInputSize = false;
								mNoMaxResolution = true;
								mSynchronizeForSecureQueueBuffer = true;
							}
						}
						else if (codecInfo.getName().toUpperCase().contains("OMX.SPRD"))
						{
							mRemoveNalTypeNine = true;
							mSetMaxInputSize = false;
							mLimitRefFrameBuffering = 2;
						}
						else if (codecInfo.getName().toUpperCase().contains("OMX.VPU")) {
							mForceNonAdaptive = true;
						} else if (codecInfo.getName().toUpperCase().contains("OMX.MTK")) {
							mRemoveNalTypeNine = true;
							mSetMaxInputSize = false;
						} else if (codecInfo.getName().toUpperCase().contains("OMX.QCOM")) {
						} else if (codecInfo.getName().toUpperCase().contains("OMX.INTEL")) {
							mForceNonAdaptive = true;
							mSynchronizeForSecureQueueBuffer = true;
							mSendSPSPPSSeparately = true;
						} else if (codecInfo.getName().toUpperCase().contains("OMX.AMLOGIC")) {
							mWhitelisted = true;
							useMaxWidth = true;
						} else if (codecInfo.getName().toUpperCase().contains("OMX.EXYNOS")) {
							mSetMaxInputSize = true;
							mSynchronizeForSecureQueueBuffer = true;
						} else if (codecInfo.getName().toUpperCase().contains("OMX.RK")) {
							mForceNonAdaptive = true;
							mSetMaxInputSize = false;
							mNoMaxResolution = true;
							mAlwaysUseSecure = false;
							mRetryCreate = true;
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		// Checks on device model and manufacturer are applied last and override the decoder-based
		// values.
		if ("ONE E1003".equals(Build.MODEL))
		{
			mSetMaxInputSize = false;
		    mForceNonAdaptive = true;	
		}
		
		if (Build.MANUFACTURER.equalsIgnoreCase("SONY"))
			mSynchronizeForSecureQueueBuffer = true;
	}

	/**
	 * Largest level-derived frame size across the advertised profile levels, divided by 4. For
	 * example, level 4.1 gives 8192 * 256 / 4 = 524,288. Levels not listed give -1 and never raise
	 * the result above 0.
	 */
	public static int maxH264DecodableFrameSize(MediaCodecInfo.CodecCapabilities caps) {
		int result = 0;

		for (int i = 0; i < caps.profileLevels.length; i++)
			result = Math.max(avcLevelToMaxFrameSize(caps.profileLevels[i].level) / 4, result);

		return result;
	}
	
	/**
	 * Maps an AVC level to its maximum frame size in pixels: macroblock count times 16 by 16.
	 * Unknown levels give -1.
	 */
	private static int avcLevelToMaxFrameSize(int level) 
	{
		int result = -1;

		switch (level) 
		{
			case CodecProfileLevel.AVCLevel1:
				result = 99 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel1b:
				result = 99 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel12:
				result = 396 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel13:
				result = 396 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel2:
				result = 396 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel21:
				result = 792 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel22:
				result = 1620 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel3:
				result = 1620 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel31:
				result = 3600 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel32:
				result = 5120 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel4:
				result = 8192 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel41:
				result = 8192 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel42:
				result = 8704 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel5:
				result = 22080 * 16 * 16;
				break;
			case CodecProfileLevel.AVCLevel51:
				result = 36864 * 16 * 16;
				break;
			default:
		}

		return result;
	}
	
	/**
	 * Fills mFormat for H.264 or AAC and sets mIsVideo. Any other MIME type only gets its MIME
	 * key, and mIsVideo stays false. Errors while parsing init data are logged and the format
	 * keeps what was set before them.
	 */
	private void prepareMediaFormat(String mime, int width, int height, int sampleRate, int channels, int codecTag, ByteBuffer initData) 
	{
		mFormat.setString(MediaFormat.KEY_MIME, mime);
		
		if (MIME_TYPE_H264.equalsIgnoreCase(mime))
		{
			mIsVideo = true;
			
			// A zero or negative size, or useMaxWidth, falls back to 1920x1088, while mWidth and
			// mHeight keep the caller's values.
			if (width > 0 && !useMaxWidth)
				mFormat.setInteger(MediaFormat.KEY_WIDTH, width);
			else
				mFormat.setInteger(MediaFormat.KEY_WIDTH, 1920);
			
			if (height > 0 && !useMaxWidth)
				mFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
			else
				mFormat.setInteger(MediaFormat.KEY_HEIGHT, 1088);
			
			mWidth = width;
			mHeight = height;
			
			if (initData!=null)
			{
				try{
					extractH264Info(mFormat, initData);
				}catch(Exception ex){	
					ex.printStackTrace();
					Log.e(TAG, "error extracting H264 info!");
				}
			}
		}
		else if (MIME_TYPE_AAC.equalsIgnoreCase(mime))
		{
			// is-adts starts at 0; extractAACInfo switches it to 1 when it picks ADTS from the
			// codec tag.
			mFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
			mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
			mFormat.setInteger(MediaFormat.KEY_IS_ADTS, 0);
			try{
				extractAACInfo(mFormat, codecTag, initData);
			}catch(Exception ex){
				ex.printStackTrace();
				Log.e(TAG, "error extracting AAC info!");
			}
		}
	}
	
	/**
	 * Uses the init data as csd-0 when its first byte holds a nonzero audio object type. Otherwise
	 * it derives a config from mSampleRate, mChannels and the codec tag. For example, 48000 Hz
	 * stereo plain AAC writes 0x11 0x90.
	 */
	private void extractAACInfo(MediaFormat mFormat, int codec_tag, ByteBuffer initData) 
	{
		if (initData!=null && initData.capacity()>0)
		{
			// The object type is the top five bits of the first byte.
			int object_type = initData.get(0);
			object_type = (object_type >> 3) & 0x1F;
		
			if (object_type!=0)
			{
				try
				{
					String buffer = "";

					for (int i = 0; i < initData.capacity(); i++)
						buffer += Integer.toHexString(initData.get()) + " ";

					// The hex loop advanced the position with relative gets; clear rewinds it so
					// the format gets the whole buffer.
					initData.clear();
				}catch(Exception ex){
					Log.e(TAG, "error printing AAC init data info: "+ex.getMessage());
					ex.printStackTrace();
				}
				
				mFormat.setByteBuffer("csd-0", initData);
				return;
			}
		}
		
		// Tags 0 and 0xf mean the packets carry ADTS headers, which enqueueInputBuffer parses to
		// reconfigure the codec.
		if (codec_tag == 0xf || codec_tag == 0x0)
		{
			mIsADTS = true;
			mFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
		}
		
		int sr = mSampleRate;
		int channels = mChannels;
		int object_type_to_use = 2;
		
		int freq_index;
		
		if (codec_tag == 0x48434141) //AAC HE
		{
			object_type_to_use = 5;
		}
		
		// Rates not listed, such as 44100, map to index 4.
		switch (sr) 
		{
			case 16000:
				freq_index = 8;
				break;
			case 22050:
				freq_index = 7;
				break;
			case 24000:
				freq_index = 6;
				break;
			case 32000:
				freq_index = 5;
				break;
			case 48000:
				freq_index = 3;
				break;
			case 64000:
				freq_index = 2;
				break;
			case 88200:
				freq_index  = 1;
				break;
			case 96000:
				freq_index = 0;
				break;
			default:
				freq_index = 4;
		}

		// Eight channels are written as configuration value 7. Seven or more than eight throw, and
		// prepareMediaFormat catches that, leaving no csd-0.
		if (channels==8)
			channels = 7;
		else if (channels==7 || channels>8)
			throw new InvalidParameterException("Do not support that many channels");
		
		ByteArrayOutputStream byte3 = new ByteArrayOutputStream(2);

		int byte3i = 0;
		// First byte: five bits of object type, then the top three bits of the four-bit rate
		// index.
		byte3i |= (object_type_to_use & 0x1F)<<3;
		byte3i |= ((freq_index & 0xF) >> 1) & 0x07;
		byte3.write(byte3i);
		
		if (object_type_to_use==5)
		{
			int sbr_index;
			
			//SBR frequency index uses twice the sample rate
			switch (sr * 2) 
			{
				case 16000:
					sbr_index = 8;
					break;
				case 22050:
					sbr_index = 7;
					break;
				case 24000:
					sbr_index = 6;
					break;
				case 32000:
					sbr_index = 5;
					break;
				case 48000:
					sbr_index = 3;
					break;
				case 64000:
					sbr_index = 2;
					break;
				case 88200:
					sbr_index  = 1;
					break;
				case 96000:
					sbr_index = 0;
					break;
				default:
					sbr_index = 4;
			}
		
			// For example, HE at 24000 Hz stereo has index 6 and SBR index 3 (from 48000), giving
			// 0x2B 0x11 0x88 0x00.
			byte3i = 0;
			byte3i |= (freq_index & 0x1)<<7;
			byte3i |= (channels & 0xF)<<3;
			byte3i |= ((sbr_index & 0xF) >> 1) & 0x07;
			byte3.write(byte3i);
		
			byte3i = 0;
			byte3i |= (sbr_index & 0x1)<<7;
			byte3i |= 0x08;
			byte3.write(byte3i);
			
			byte3i = 0;
			byte3.write(byte3i);
		}
		else
		{	
			byte3i = 0;
			byte3i |= (freq_index & 0x1)<<7;
			byte3i |= (channels & 0xF)<<3;
			byte3.write(byte3i);
		}
		
		// Only the bytes written are wrapped, so csd-0 is two bytes for plain AAC and four for HE.
		byte[] conf = byte3.toByteArray();
		mFormat.setByteBuffer("csd-0", ByteBuffer.wrap(conf));
	}

	
	/**
	 * Parses avcC-framed init data, which starts with byte 1: prefix length, SPS list, then PPS
	 * list. Any other first byte leaves mIsAvc false and the stream is treated as Annex B.
	 */
	private void extractH264Info(MediaFormat mFormat, ByteBuffer initData) 
	{
		byte start = initData.get(0);
		
        if (start == 1)
        {
            if (initData.capacity() < 7)
            	throw new InvalidParameterException("Extradata too small");
            
            mIsAvc = true;
            
            // Low two bits plus one, for example 0xFF gives a 4-byte prefix.
            int size = initData.get(4);
            size &= 0x3;
            mNalUnitLengthSize = size+1;

            int count = initData.get(5);
            count &= 0x1F;
            initData.position(6);

            // Each SPS gets a 2-byte length and a 4-byte start code in front; when several are
            // listed only the last is kept.
            for (int i=0;i<count;i++)
            {
            	int avcCLength = initData.getShort();
                
                ByteBuffer sBuf  = ByteBuffer.allocateDirect(avcCLength+4);
                sBuf.order(ByteOrder.BIG_ENDIAN);

                sBuf.putInt(0x00000001);
                initData.get(sBuf.array(), sBuf.arrayOffset()+4, avcCLength);

                mSPS = sBuf;
                
                // The SPS is rewritten here as well. Buffering values are raised to num_ref_frames
                // but not set to mLimitRefFrameBuffering, and a failure keeps the unmodified SPS.
                if (mForceHighProfile || mLimitRefFrameBuffering > 0)
                {
	                try{
		                SPS sps = new SPS();
		                sps.load(sBuf.array(), sBuf.arrayOffset()+4, avcCLength);
	
		                Log.e(TAG, "SPS num_ref_frame: "+sps.num_ref_frames);
		                
		                if (sps.profile_idc<100 && mForceHighProfile)
		                	sps.profile_idc = 100;
		                
		               // Stored for reference; the rewrite below uses the parsed value directly.
		               mNumRefFrames = sps.num_ref_frames;
		                
		                if (sps.vuiParams!=null && sps.vuiParams.bitstreamRestriction!=null)
		                {
		                	if (sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering < sps.num_ref_frames)
		                	{
		                		 sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = sps.num_ref_frames;
		                	}
		                	
		                	if (sps.vuiParams.bitstreamRestriction.num_reorder_frames < sps.num_ref_frames)
		                	{
		                		 sps.vuiParams.bitstreamRestriction.num_reorder_frames = sps.num_ref_frames;
		                	}
		                }
		                
		                byte[] sps_data = sps.write();
		                
		                if (sps_data!=null)
		                {
			                sBuf  = ByteBuffer.allocateDirect(sps_data.length+4);
			                sBuf.order(ByteOrder.BIG_ENDIAN);
			                sBuf.putInt(0x00000001);
			                sBuf.put(sps_data);
		
			                mSPS = sBuf;
		                }
	                }catch(Exception ex){ex.printStackTrace();}
                }
            }

            // The PPS count byte directly follows the last SPS, read with the relative position
            // left by the SPS loop.
            int pps_count = initData.get();
            for (int i=0;i<pps_count;i++)
            {
            	int avcCLength = initData.getShort();
                ByteBuffer sBuf  = ByteBuffer.allocateDirect(avcCLength+4);
                sBuf.order(ByteOrder.BIG_ENDIAN);
                sBuf.putInt(0x00000001);
                initData.get(sBuf.array(), sBuf.arrayOffset()+4, avcCLength);
                mPPS = sBuf;
            }
            
            // clear exposes each full buffer, start code included, to the format and to later
            // injection by put.
            if (mSPS != null && mPPS != null)
            {
            	mSPS.clear();
            	mPPS.clear();
            }
            
            if (mSPS != null)
            	mFormat.setByteBuffer("csd-0", mSPS);
            if (mPPS != null)
            	mFormat.setByteBuffer("csd-1", mPPS);
            
            // The format already carries csd-0/csd-1, so no inline injection is needed until
            // something resets this flag.
            mSentPPS = true;
        }
	}
	
	/**
	 * Tears the codec down and builds a new one through the full search. Each teardown step has
	 * its own try so that one failure does not block the others. Returns 0 on success and -1 when
	 * createCodec fails, which leaves mCodec null.
	 */
	private int recreateCodec()
	{
		try{
			flush();
		}catch(Exception ex){
			Log.e(TAG, "recreate: flush failed");
		}
		
		try{
			mCodec.stop();
		}catch(Exception ex){
			Log.e(TAG, "recreate: could not stop codec");
		}
		
		try{
			mCodec.release();
		}catch(Exception ex){
			Log.e(TAG, "recreate: could not release codec");
		}
		
		// State is reset so the next IDR sets the timestamp base again and config is injected
		// again.
		mOutputed.clear();
		mCodec = null;
		mCodecStarted = false;
		mDtsOffset = -1;
		mLastPts = -1;
		mSentPPS = false;
		mGotOneFrame = false;
		
		try{
			createCodec();
		}catch(Exception ex){
			Log.e(TAG, "could not recreate codec");
			ex.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Audio codecs are always released. A video codec is released only if it never started or
	 * never produced output; otherwise it stays started and is parked with its timestamps, counts
	 * and held indices for the next instance of the same type.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void close() 
	{
		synchronized (sCodecsLock) 
		{
			try
			{
				if (!mIsVideo)
					sAudioCreated = 0;
				
				try
				{
					if (!mIsVideo)
					{
						mCodec.release();
						mCodec = null;
					}
					else if (!mCodecStarted)
					{
						mCodec.release();
						mCodec = null;
					}
					else if (mOutputFormat==null)
					{
						mCodec.release();
						mCodec = null;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					Log.e(TAG, "stopping codec because of exception for capabilities for type "+mType);
					mCodec.release();
					mCodec = null;
				}
				
				// The previous parked codec for this type is released so only one is kept per
				// type.
				MediaCodec mc = sMediaCodecPerType.remove(mType);
				sDtsOffsetPerType.remove(mType);
				sEnqueuedPerType.remove(mType);
				sOuputsPerType.remove(mType);
				sLastDtsPerType.remove(mType);

				if (mc!=null)
					mc.release();
				
				if (mCodec!=null)
				{
					sMediaCodecPerType.put(mType, mCodec);
					sDtsOffsetPerType.put(mType, mDtsOffset);
					sEnqueuedPerType.put(mType, mEnqueued);
					sLastDtsPerType.put(mType, mLastDts);
					sOuputsPerType.put(mType, mOutputed);
				}
				
				// Remembered weakly so a new instance can tell whether the parked codecs match its
				// surface.
				if (mSurface!=null)
					sCurrentSurface = new WeakReference<Surface>(mSurface);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Set by loadSpecifics; it has no initializer, so the value from static init is kept.
	 */
	private static boolean mSendSPSPPSSeparately;
	private int mCropRight = 0;
	private int mCropLeft = 0;
	private int mCropBottom = 0;
	private int mCropTop = 0;
	
	/**
	 * Returns 0 when the packet was consumed, -103 when the caller should offer the same packet
	 * again, -104 when it was dropped and -105 on a CryptoException. At most one output descriptor
	 * is copied into outputInfo, which must hold 10 entries. A null packet signals end of stream
	 * and drains.
	 */
	public int decodeFrame(ByteBuffer packet, CryptoInfo info, long originalDts, long pts,
			long duration, int type, int flags, Object[] outputInfo) 
	{	
		int res = 0;
		
		if (packet!=null)
		{
			// clear sets the limit to capacity, so the packet's bytes must fill the buffer
			// exactly.
			packet.clear();
			
			// Wait only while more output can still come and the last output was under 200 ms ago,
			// for example 150 ms ago keeps waiting and 250 ms ago moves on to recreation.
			boolean shouldWaitForOutput = !mEndOfStreamReceived || mOutputed.size()>0;
			if (shouldWaitForOutput)
				shouldWaitForOutput = (System.currentTimeMillis() - mLastOutput) < 200;
			
			if (shouldWaitForOutput && mRecreateCodec && !mEndOfStreamReceived)
				dequeueBuffer((int)(duration));
			
			// During a drain, end of stream is sent once; a busy codec gets another try on the
			// next call.
			if (mRecreateCodec && !mEndOfStreamSignaled)
			{
				try
				{
					if (enqueueInputBuffer(null, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, mDrop))
						mEndOfStreamSignaled  = true;
				}
				catch(Exception ex){}
			}
			
			// Remaining outputs of the old codec go out one per call, with -103 so the packet
			// comes back.
			if (mRecreateCodec && mOutputs.size()>0)
			{
				Object[] output = mOutputs.remove(0);
				
				for (int i=0;i<output.length;i++)
					outputInfo[i] = output[i];

				Integer index = (Integer)(output[8]);
				mOutputed.put(index, true);
				
				mLastOutput = System.currentTimeMillis();
				return -103;
			}
			
			if (mRecreateCodec && shouldWaitForOutput)
			{
				try{
					Thread.sleep(5);
				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
				
				return -103;
			}

			// Drain is finished or timed out; the new codec takes the packet on the next call.
			if (mRecreateCodec)
			{
				mRecreateCodec = false;
				recreateCodec();
				
				return -103;
			}
			
			// Out-of-order dts is only logged; the packet is still queued.
			if (mLastDts>0 && originalDts < mLastDts)
				Log.e(TAG, "discarding frame, dts "+originalDts+" < "+mLastDts);
			
			mDrop[0] = 0;
			
			try
			{
				// A false return with inputs pending gives -103 without sleeping, because output
				// is likely soon; with nothing pending the thread sleeps 5 ms first.
				if (enqueueInputBuffer(packet, info, originalDts, pts, duration, type, 0, mDrop))
				{
					res = 0;
				}
				else if (mEnqueued > 0)
					res = -103;
				else
				{
					try
					{
						Thread.sleep(5);
					}
					catch(Exception ex){}
					
					return -103;
				}
			}
			catch(MediaCodec.CryptoException ex)
			{
				Log.e(TAG, "CryptoException: "+ex.getMessage());
				return -105;
			}
			catch(Exception ex)
			{
				Log.e(TAG, "exception in enqueueInputBuffer: should not happend, please check");
				ex.printStackTrace();
				return -103;
			}
			
			// Audio polls output after every packet. More than 3 pending inputs without any
			// buffer-set change event rebuilds the codec, for example a count of 4.
			if (res==0 && !mIsVideo)
			{
				dequeueBuffer((int)duration*2);
				
				if (!mOutputFormatChanged && mEnqueued > 3)
				{
					recreateCodec();
					return -103;
				}
			}
			else if (mIsVideo && (res==-103))
				dequeueBuffer((int)duration*2);
			
			// Recorded only when a packet was given, for the out-of-order check.
			mLastDts = originalDts;
		}
		else
		{
			// Drain mode: up to 100 polls of 1000 µs while nothing is queued for output and inputs
			// are still pending.
			if (!mEndOfStreamSignaled) 
			{
				try
				{
					if (enqueueInputBuffer(packet, info, originalDts, pts, duration, type, 0, mDrop))
						mEndOfStreamSignaled  = true;
				}
				catch(MediaCodec.CryptoException e)
				{
					return -105;
				}
				catch(Exception ex){
					return -103;
				}
			}

			int numTries = 0;
			while (mOutputs.size() == 0 && mEnqueued>0) 
			{
                if (numTries++ >= 100)
                	break;
                
                dequeueBuffer(1000);
			}
		}
		
		// A drop reported by enqueueInputBuffer overrides a success code.
		if (res == 0 && mDrop[0] > 0)
			res = -104;
		
		// The handed-out index is recorded as held until releaseBuffer.
		if (mOutputs.size() > 0)
		{
			Object[] output = mOutputs.remove(0);

			for (int i=0;i<output.length;i++)
				outputInfo[i] =  output[i];

			Integer index = (Integer)(output[8]);
			mOutputed.put(index, true);
		}

		return res;
	} 
	
	/**
	 * Does nothing before the codec is started. Otherwise it resets stream state, so the next
	 * packet peeks NAL types again, injects config and sets a new timestamp base, then returns
	 * every held or queued output unrendered before flushing the codec.
	 */
	public void flush() 
	{
		if (!mCodecStarted)
		{
			return;
		}
		
		try
		{
			mEndOfStreamSignaled = false; mEndOfStreamReceived = false;
			mStarted = false;
			mLastDts = 0;
			mMaxInputSize = -1;
			mEnqueued = 0;

			mDtsOffset = -1;
			mLastPts = -1;

			mSentPPS = false;
			
			// Keys are copied first because releaseBuffer removes entries from mOutputed.
			ArrayList<Integer> keys = new ArrayList<Integer>(mOutputed.keySet());
			for (Integer i : keys)
			{
				try{releaseBuffer(i, false, 0);}catch(Exception ex){}
			}
			
			while (mOutputs.size()>0)
			{
				Object[] o = mOutputs.remove(0);
				
				Integer ii = (Integer)o[8];
				
				if (ii!=null)
				   try{releaseBuffer(ii, false, 0);}catch(Exception ex){}
			}

			mOutputed.clear();
			mOutputs.clear();
			
			// Runs after all outputs are returned, so no held index survives into the flushed
			// codec.
			mCodec.flush();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "exception when flushing codec "+mType);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns an output to the codec (to the surface when render is true) and forgets it as held.
	 * Errors are printed and ignored, so releasing an already returned index is harmless here.
	 */
	public void releaseBuffer(int index, boolean render, long pts)
	{
		try
		{
			if (mCodec!=null)
				mCodec.releaseOutputBuffer(index, render);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			if (mOutputed!=null)
				mOutputed.remove(index);
		}
		catch(Exception ex){}
		
		// Wakes any thread waiting on this instance's monitor for a freed buffer.
		try{synchronized(this){notify();}}catch(Exception ex){}
	}

	private static native void lock_mutex();

	private static native void unlock_mutex();

}
