/*
 * Extends the base player with a native DRM layer. The static block loads lgysplayer, and the
 * constructor then creates the native player context and passes it a data path and a screen pixel
 * limit. Private methods delegate to module, PlayReady and Verimatrix handlers set through the
 * setters, and each falls back to a fixed default when its handler is null. License events update
 * the license end date and message and are forwarded to mInfoListener. release must run before the
 * object is dropped; it zeroes both native contexts so that finalize and repeated calls do
 * nothing.
 */
package com.cytavex.splayer;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.cytavex.player.CheckinManager;
import com.cytavex.player.HardwareCodec;
import com.cytavex.player.LgyPlayer;

import java.io.File;
import java.util.HashMap;

public class LgySDRMPlayer extends LgyPlayer {
	/**
	 * Shared by all instances and set to true only after the lgymsdrm load in retrieveDRMContext
	 * returns.
	 */
	private static boolean sMSDRMLoaded = false;
	private static final String TAG = "LgySDRMPlayer";
	
	// SPlayer specific infos.
	public final static int INFO_RETRIEVING_LICENSE_STARTED = 512;
	public final static int INFO_RETRIEVING_LICENSE_FAILED = 513;
	public final static int INFO_FOUND_VALID_LICENSE = 514;
	public final static int INFO_LICENSE_INSTALLED = 515;
	public final static int INFO_NO_VALID_LICENSE = 516;
	
	// DRM modules.
	public final static int MODULE_PLAYREADY = 1;
	public final static int MODULE_VERIMATRIX = 2;
	public final static int MODULE_WIDEVINE = 3;
	public final static int MODULE_MARLIN = 4;
	public final static int MODULE_WIDEVINE_FROM_PLAYREADY = 769;
	
	// sdrm specific infos.
	static {
		System.loadLibrary("lgysplayer");
	}
	private static final String SDRM_VERSION = "2.2.9";
	private static final String SDRM_BUILD = "13af3ad";	


    private DRMCredentialsHandler mCredentialsHandler = null;
    private String mLicenseMessage = null;
    /**
     * Holds milliseconds derived from a seconds string in license event 2; open and license event
     * 0 reset it to 0.
     */
    private long mLicenseEndDate = 0;
    private SPlayerModuleInitHandler mModuleHandler = null;
    private SPlayerPlayreadyHandler mPlayreadyHandler = null;
    private SPlayerVerimatrixHandler mVerimatrixHandler = null;

    // List of custom data and custom url for license update
    private byte[] mCustomData = null;
    /**
     * Set together with the other two fields below. onPlayreadyLicenseNeeded appends the URL and
     * data only when no handler supplied the credentials.
     */
    private String mCustomUrl = null;
    private HashMap<String, String> mLicenseParams = null;

    /**
     * Native DRM handle passed alongside the player context to uninitializePlayer and
     * setCustomDRMCredentialsHandler; release sets it back to 0.
     */
    protected int mSDRMContext;

    /*
     * Constructeur
     */
    public LgySDRMPlayer(Context context, String streamingserver, byte[] protInfo) {
        // The native context is created after super returns so that it receives the inherited
        // mSampleRate, mSampleCount and mOutputLatency.
        super(context, true);
        mPlayerContext = initializePlayer(this, context, streamingserver, protInfo, 
        		mSampleRate, mSampleCount, mOutputLatency);
        // Any exception here is swallowed, so construction still succeeds when the directory or
        // the display metrics cannot be used.
        try {
			// store data in the app's private files directory
			File folder = context.getFilesDir();
			if (!folder.exists()) {
				folder.mkdirs();
			}
			LgySDRMPlayer.setParam(mPlayerContext, "data_path", folder.getAbsolutePath() + "/");
			
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Width is widened to long before multiplying so the product cannot overflow int; for
			// example, 1920 x 1080 is sent as the string "2073600".
			LgySDRMPlayer.setParam(mPlayerContext, "pixels_limit", String.valueOf(metrics.widthPixels * (long)metrics.heightPixels));
		} catch (Exception e) {
			// ignore.
		}
    }

    public static native String getSDRMVersion();
    /*
	 * initializePlayer
	 * 		returns player context.
	 */
	private static native int initializePlayer(LgyPlayer player, Context ctx, 
    		String streamingserver, byte[] protInfo, int sampleRate, int SampleCount, int outputLatency);

	private static native int createSDRMContext(String streamingserver,
			byte[] protInfo, Context context);

	/**
	 * Creates a DRM context with no player attached; free it with deleteStandaloneSDRMContext.
	 */
	public static int createStandaloneSDRMContext(String streamingserver,
			byte[] protInfo, Context context) {
		return createSDRMContext(streamingserver, protInfo, context);
	}

	public static void deleteStandaloneSDRMContext(int sdrmContext) {
		// Reuses uninitializePlayer with a player context of 0, because no player exists for a
		// standalone DRM context.
		uninitializePlayer(0, sdrmContext);
	}
    
    @Override
    public int open(String fileName, boolean isLocal) {
    	// Clears the previous stream's license end date and reports usage before the base class
    	// opens the stream.
    	mLicenseEndDate = 0;
    	mCheckinManager.reportUsage(LgyPlayer.get_client_name(), CheckinManager.LgyProduct.LGY_SDRM_PLAYER, 
    			SDRM_VERSION, SDRM_BUILD, null, true);
    	return super.open(fileName, isLocal);
    }
	/**
	 * This call MUST be called to release LgyPlayer and underlying framework.
	 * After call to this method, player state must set back to INITIALIZED.
	 */
    @Override
    public void release() {
		removeBluetoothListener();
        // The early return makes a repeated release harmless. The field is zeroed before teardown
        // so that finalize and later calls treat the player as released.
        if (mPlayerContext == 0)
        	return; // player already released!!
        final int playerContext = mPlayerContext;
        mPlayerContext = 0;
        if(mHolder != null)
        	mHolder.removeCallback(this);
        LgyPlayer.stop(playerContext); // called local variable, to be sure pointer is not used even if set to 0.
        // Clearing codecs is done only on API level 16 and above.
        if (Build.VERSION.SDK_INT >= 16) {
        	HardwareCodec.clearCodecs();
		}
		// Native teardown comes last, after stop, and is given the DRM context as well; that
		// context is then zeroed.
		uninitializePlayer(playerContext, mSDRMContext);
		mSDRMContext = 0;
    }
    public static native void setPRLogsEnabled(boolean enabled);
	private static native int uninitializePlayer(int ctx, int sdrmCtx);

	private static native int createDRMContext(int moduleId);
	public static native void setCustomDRMCredentialsHandler(int sdrmContext, DRMCredentialsHandler handler);
	
	/**
	 * Look at LgySDRMPlayer for possible constants
	 * @param drmId
	 */
	public static int retrieveDRMContext(int drmId) {
		final int sdrmContext;
		// The flag is set only after the load returns, so a load that throws is attempted again on
		// the next call.
		if (!sMSDRMLoaded) {
			System.loadLibrary("lgymsdrm");	
			sMSDRMLoaded = true;
		}
		
		sdrmContext = createDRMContext(drmId);
		return sdrmContext;
	}
    
    public void setCustomDRMCredentialsHandler(DRMCredentialsHandler h) {
    	setCustomDRMCredentialsHandler(mSDRMContext, h);
    }

    @Override
    public void finalize() throws Throwable {
    	// Skipped once release has run, because release sets mPlayerContext to 0.
    	if(mPlayerContext != 0)
            uninitializePlayer(mPlayerContext, mSDRMContext);
    	super.finalize();
    	
    }
    
    /**
     * Set custom data and url for the next license requests.
     * 
     * @param customData Data to send with the license request
     * @param customUrl New Url for the license request
     */
    public void setCustomDataAndURLForLicenses (byte[] customData, String customUrl) {
        setCustomDataAndURLAndParamsForLicenses(customData, customUrl, null);
    }
    
    /**
     * 
     * @param customData Data to send for the next license request
     * @param customUrl Url for the next license request
     * @param params values to send for the next license request
     */
    public void setCustomDataAndURLAndParamsForLicenses(byte[] customData, String customUrl, HashMap<String, String> params) {
        // A null argument clears the stored value; the two-argument overload always clears the
        // params.
        this.mCustomUrl = customUrl;
        this.mCustomData = customData;
        this.mLicenseParams = params;
    }
    
    /*
     * getVMXDeviceID
     */
    private long[] getVMXDeviceID(long ctx) {
        // Each Verimatrix getter here returns null, or false for logging, when no Verimatrix
        // handler is set.
        if (mVerimatrixHandler != null)
            return mVerimatrixHandler.getDeviceIdentifier( ctx);
        return null;
    }

    private long[] getVMXVCASSettings() {
        if (mVerimatrixHandler != null)
            return mVerimatrixHandler.getVCASSettings();
        return null;
    }

    private boolean getVMXLogging() {
        if (mVerimatrixHandler != null)
            return mVerimatrixHandler.enableVMXLogs();
        return false;
    }

    private long[] getVMXHandshake() {
        if (mVerimatrixHandler != null)
            return mVerimatrixHandler.getVMXHandshake();
        return null;
    }
    /*
     * getSpecificData
     */
    private Object getSpecificData(int strNameBuffer, int arrayBuffer, int arrayBufferSize) {
        // Without a module handler, getSpecificData returns null, and initModuleSession,
        // closeModuleSession and selectModule return -1.
        if (mModuleHandler != null) {
            return mModuleHandler.getSpecificData( strNameBuffer, arrayBuffer, arrayBufferSize);
        }
        return null;
    }

    /*
     * getLicenseEndDate
     */
    public long getLicenseEndDate() {
        return mLicenseEndDate;
    }

    public String getLicenseMessage() {
        return mLicenseMessage;
    }

    private int initModuleSession(int modID, byte[] arg0, int[] arg1) {
        if (mModuleHandler != null) {
            return mModuleHandler.initModule( modID, arg0, arg1);
        }
        return -1;
    }

    private int closeModuleSession(int modID, int ctx) {
        if (mModuleHandler != null) {
            return mModuleHandler.closeModule( modID, ctx);
        }
        return -1;
    }

    private int selectModule( int[] arg0) {
        if (mModuleHandler != null) {
            return mModuleHandler.getPreferedModule( arg0);
        }
        return -1;
    }

    private int initModule( int modID) {
       if (mModuleHandler != null) {
            // Unlike the other module calls, the default without a handler is 1, not -1.
            return mModuleHandler.canProceedWithModule( modID);
        }
        return 1;
    }

    private void onPlayreadyLicenceInfo(final int ret, final int ret2, final String message) {
        // ret selects the license event, and ret2 is forwarded as the extra for the failure and
        // found events. Exceptions, including those thrown by the listener, are printed and
        // swallowed.
        try {
	    	switch( ret) {
	    		case 0:
	                mLicenseEndDate = 0;
	                mLicenseMessage = null;
	        		if( mInfoListener != null)
		                mInfoListener.onInfo( null, INFO_RETRIEVING_LICENSE_STARTED, 0);
	    			break;
	    		case 4:
	    			// Unlike event 1, event 4 keeps a non-null message for getLicenseMessage
	    			// before reporting the failure.
	    			if (message != null) {
	    				mLicenseMessage = message;
					}
					if (mInfoListener != null) {
						mInfoListener.onInfo( null, INFO_RETRIEVING_LICENSE_FAILED, ret2);
					}
	    			break;
	    		case 1:
	    			if( mInfoListener != null)
		                mInfoListener.onInfo( null, INFO_RETRIEVING_LICENSE_FAILED, ret2);
	    			break;
	    		case 2:
	                mLicenseMessage = null;
	                if (message != null) {
	                	try {
	                	// message holds seconds, so "1700000000" becomes 1700000000000 ms. A
	                	// non-numeric message leaves the end date at the value it already had.
	                	mLicenseEndDate = Long.valueOf(message) * 1000;
	                	} catch( Exception e) {
	                		e.printStackTrace();
	                	}
					}
	        		if( mInfoListener != null)
		                mInfoListener.onInfo( null, INFO_FOUND_VALID_LICENSE, ret2);
	    			break;
	    		case 5:
	        		if( mInfoListener != null)
		                mInfoListener.onInfo( null, INFO_LICENSE_INSTALLED, 0);
	    			break;
	    		default:
	    			break;
	    	}
        } catch (Exception e) {
			e.printStackTrace();
        }
	}

	private int onPlayreadyLicenseRequest( String arg0, String arg1, StringBuffer arg2) {
        // Returns 0 only when a handler exists and accepts the request; otherwise it returns 1.
        if (mPlayreadyHandler != null && mPlayreadyHandler.onPlayreadyLicenseRequest( arg0, arg1, arg2)) {
            return 0;
        }
        return 1;
    }
    
    private int onPlayreadyLicenseNeeded( String arg0, StringBuffer arg1, StringBuffer arg2) {
    	// let the handler provide the credentials first
    	boolean customCredentialsUsed = false;
        // When the handler returns true, the method returns 0 at once. The check below therefore
        // only runs after customCredentialsUsed has been left false.
        if (mPlayreadyHandler != null && (customCredentialsUsed = mPlayreadyHandler.onPlayreadyLicenseNeeded(arg0, arg1, arg2))) {
            return 0;
        }
        
    	// Set custom data if there are
    	if (!customCredentialsUsed) {
	        // Empty values are skipped. The data bytes are decoded with the platform default
	        // charset.
	        if (mCustomUrl != null && mCustomUrl.length() > 0)
	            arg1.append( this.mCustomUrl);
	        if (mCustomData != null && mCustomData.length > 0) {
	        	try {
					arg2.append(new String( mCustomData));
				} catch (Exception e) {
					// we don't care if there is a decoding error.
				}
	        }
    	}
        // Returns 0 on every path, whether or not anything was appended.
        return 0;
    }
    
    /**
     * Set moduleHandler
     * @param moduleHandler
     */
    public void setModuleHandler( SPlayerModuleInitHandler moduleHandler) {
        // The callbacks read these handler fields each time they run, so a handler set later
        // applies to subsequent callbacks.
        this.mModuleHandler = moduleHandler;
    }

    /**
     * Set playreadyHandler
     * @param playreadyHandler
     */
    public void setPlayreadyHandler( SPlayerPlayreadyHandler playreadyHandler) {
        this.mPlayreadyHandler = playreadyHandler;
    }

    /**
     * Set verimatrixHandler
     * @param verimatrixHandler
     */
    public void setVerimatrixHandler( SPlayerVerimatrixHandler verimatrixHandler) {
        this.mVerimatrixHandler = verimatrixHandler;
    }
}
