/*
 * Detects Widevine support through MediaDrm and hands out MediaDrm objects configured for it. A
 * lazily created single instance checks support in its constructor and keeps one shared MediaDrm.
 * createMediaDrm builds a fresh object for each call and applies best-effort properties, while
 * releaseDrm frees any given object. forceL3Level affects both the shared object and later
 * creations.
 */
package com.cytavex.hss;

import android.media.MediaDrm;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.UUID;

/**
 * class to handle Widevine DRM tasks like checking support and instanciating MediaDrm
 * <br /><i>WARNING: MediaDrm requires Android 4.3 (API 18) or above</i>
 */
final class WidevineDrm {

	public final static WidevineDrm getInstance() {
		if(instance == null)
			instance = new WidevineDrm();
		return instance;
	}
	
	public final void forceL3Level() {
		
		// force L3 level
		forceL3 = true;
		if(this.mediaDrm != null) {
			try {
				if(Build.VERSION.SDK_INT >= 18) {
					HSSLog.d("WidevineDrmHelper", "forcing Widevine L3");
					mediaDrm.setPropertyString("securityLevel", "L3");
				}
			} catch (Exception e) {
			}
		}
	}
	
	public final MediaDrm createMediaDrm() {
		
		MediaDrm ret = null;
		
		try {
			if(Build.VERSION.SDK_INT >= 18) {
				HSSLog.d("WidevineDrmHelper", "creating new MediaDRM object for widevine");
				// A creation failure here also clears supported, so one failed attempt marks
				// Widevine unsupported for later readers.
				ret = new MediaDrm(widevineUuid);
			}
			else {
				supported = false;
				return null;
			}
		}
		catch(Exception e) {
			supported = false;
			return null;			
		}		
		try {
			// Each property is set in its own try block, so a plugin rejecting one property does
			// not stop the others from being applied.
			ret.setPropertyString("sessionSharing", "enable");	
		}
		catch(Exception e) {}
		try {
			ret.setPropertyString("privacyMode", "disable");
		}
		catch(Exception e) {}		
		if(forceL3) {
			try {
				ret.setPropertyString("securityLevel", "L3");
			} catch (Exception e) {}
		}
		return ret;
	}
	
	public static final void releaseDrm(MediaDrm drm) {
		try {
			if(Build.VERSION.SDK_INT >= 18) {
				HSSLog.d("WidevineDrmHelper", "widevine: releasing MediaDrm");
				// A null drm throws inside the try and is silently ignored.
				drm.release();
			}
		} catch (Exception e) {			
		}
	}
	
	// members
	boolean supported;
	private boolean forceL3;
	private MediaDrm mediaDrm;
	private Handler handler;
	
	
	public static WidevineDrm instance = null;
	static UUID widevineUuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
	
	private WidevineDrm() {
		
		supported = false;
		forceL3 = false;
		mediaDrm = null;
		handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						break;
					default:
						break;
				}
			}
		};
		
		// check for Widevine support and create object used to communicate with a MediaDRM plugin object
		
		if(Build.VERSION.SDK_INT >= 19) {
			// The support check runs only from API 19, so on API 18 supported stays false and no
			// shared MediaDrm is created.
			supported = MediaDrm.isCryptoSchemeSupported(widevineUuid);
		}
		
		if(supported) {
		
			try {
				if(Build.VERSION.SDK_INT >= 18) {
					HSSLog.d("WidevineDrmHelper", "creating MediaDRM object for widevine, main Thread:" + Thread.currentThread().getName());
					mediaDrm = new MediaDrm(widevineUuid);
				}
				else {
					supported = false;
				}
				
			}
			catch(Exception e) {
				// in case of exception, we consider that widevine is not supported
				supported = false;
			}
		}
	}
}
