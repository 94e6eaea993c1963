package com.cytavex.hss;

import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.Base64;

/**
 * wrapper utility class to store/load/remove offline widevine licenses
 * uses LGUtils library and especially the CryptoManager
 * <br /><i>WARNING: not to be confused with LGUtils OfflineManager !</i>
 */
final class WidevineOfflineManager {

	/**
	 * load a persistently stored widevine license
	 * @param psshData the PSSH from which the license will be held against
	 * @return the Drm keySetId contained in the persistently stored license
	 */
	public static byte[] loadPssh(byte[] psshData) {
		
		// Any failure, a missing file or a record of 8 bytes or fewer returns null.
		try {
			
			// load file
			String path = "wdv:" + Base64.encodeBytes(psshData); 
			CryptoManager cm = CryptoManager.getInstance();
			byte[] b = cm.loadFile(path, false);
			if(b != null && b.length > 8) {
				
				// first 8 bytes are the expiration time in millisec
				long expiration = b[0] & 0xff;
				// Rebuilds the big-endian 8-byte prefix written by savePssh; bytes 00 00 00 00 00
				// 00 01 00 give 256.
				for(int i = 1; i < 8; i++)
					expiration = expiration << 8 | (b[i] & 0xff);
				
				// check expiration
				HSSLog.d("WidevineOfflineManager", "loadPssh: found existing keyset with expiration: " + expiration);
				// An expiration of 0 or below means no expiry, so such records never get removed
				// here.
				if(expiration > 0 && expiration <= System.currentTimeMillis()) { 
					HSSLog.w("WidevineOfflineManager", "loadPssh: existing keyset expired, remove it");
					WidevineOfflineManager.removePssh(psshData);
					return null;
				}
				
				// remove expiration part
				byte[] ret = new byte[b.length - 8];
				System.arraycopy(b, 8, ret, 0, ret.length);
				
				return ret;
			}
		}
		catch (Exception e) {
			HSSLog.w("WidevineOfflineManager", "loadPssh: an exception occurred: " + e.getMessage());
		}
		return null;
	}
	
	
	/**
	 * remove a persistently stored widevine license
	 * @param psshData the corresponding PSSH
	 */
	public static void removePssh(byte[] psshData) {
		
		try {
			
			// compose protected path
			String path = "wdv:" + Base64.encodeBytes(psshData);
			
			// delete the stored file
			CryptoManager cm = CryptoManager.getInstance();
			cm.deleteEncryptedFile(path);
		}
		catch (Exception e) {
			HSSLog.w("WidevineOfflineManager", "removePssh: an exception occurred: " + e.getMessage());
		}
	}
	
	
	/**
	 * Persistently store a new widevine license
	 * <br /><i>WARNING: check first if a previous license exist and has not expired before calling this or it might be replaced</i>
	 * @param psshData the corresponding PSSH
	 * @param drmKeySetId the Drm keySetId retrieved from the MediaDrm plugin
	 * @param expiration the expiration timestamp, 0 if none
	 */
	public static void savePssh(byte[] psshData, byte[] drmKeySetId, long expiration) {
		
		try {
			
			// compose protected path
			CryptoManager cm = CryptoManager.getInstance();
			String path = "wdv:" + Base64.encodeBytes(psshData);

			// check if we override existing with longer expiration time
			byte[] b = cm.loadFile(path, false);
			// A stored record with a later expiration is kept and the new one dropped; equal or
			// earlier ones are replaced.
			if(b != null && b.length > 8) {			
				long expe = b[0] & 0xff;
				for(int i = 1; i < 8; i++)
					expe = expe << 8 | (b[i] & 0xff);
				// A stored 0 meaning no expiry is smaller than any positive expiration, so it gets
				// replaced.
				if(expe > expiration) {
					HSSLog.w("WidevineOfflineManager", "savePssh: existing key with longer duration available (" + expe +
							"), ignore this one: " + expiration);
					return;
				}
			}
			
			// add expiration
			byte[] data = new byte[drmKeySetId.length + 8];
			// Writes the expiration big-endian: byte 7 holds the lowest 8 bits, byte 0 the
			// highest; 256 gives 00 00 00 00 00 00 01 00.
			for(int i = 0; i < 8; i++)
				data[7-i] = (byte)((expiration >> (8*i)) & 0xffL);
			
			// append keySetId
			System.arraycopy(drmKeySetId, 0, data, 8, drmKeySetId.length);
			cm.saveFile(data, path);
			HSSLog.d("WidevineOfflineManager", "savePSSH: done with expiration " + expiration);
		}
		catch (Exception e) {
			HSSLog.w("WidevineOfflineManager", "savePssh: exception when trying to save pssh: " + e.getMessage());
		}
	}
}
