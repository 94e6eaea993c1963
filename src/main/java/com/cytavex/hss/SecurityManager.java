/*
 * Keeps one process-wide instance that loads encrypted security preferences and stored file
 * fingerprints, hashes a fixed set of system files, detects rooting and exchanges a JSON
 * fingerprint heartbeat with a server. The constructor loads state, collects fingerprints and runs
 * root detection, then watches /system/xbin and listens for connectivity changes. Request results
 * arrive through onHSSRequestComplete and onHSSRequestError, which update the preferences, persist
 * them, reschedule the next heartbeat on a Timer and notify the KeyCheckListeners. It also stores
 * a symmetric key and IV, which buildKeyPayload wraps with the server's RSA public key.
 * getInstance returns null until init has run.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;

import com.cytavex.hss.data.FingerKey;
import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.Base64;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * global class, to manage all security-matters
 */
final class SecurityManager implements HSSRequestListener, ConnectionChangeReceiver.ConnectionChangeListener {
	
	/** interne, static **/
	private static SecurityManager instance = null;
	
	/** attributs **/
	PrefFile prefs = null;
	private Context appContext = null;
	
	boolean ready = false;
	boolean initializing = true;
	private int retryCount = 0;	
	private boolean requestInProgress = false;
	private Thread worker = null;
	private Handler handler = null;
	/**
	 * Id of the outstanding heartbeat request, used to recognise its callback; it stays -1 until
	 * the first send.
	 */
	private int fingerprintRequestId = -1;
	/**
	 * Package-visible; the callbacks reset it to -1 once its response or error has been handled.
	 */
	int serverKeyRequestId = -1;
	
	private HSSAgent agent = null;

	private boolean pendingFlag = false;
	private FileObserver systemObserver = null;
	/**
	 * Per-instance flag, so a new process reports root again even though the stats marker file
	 * persists.
	 */
	private boolean rootReported = false;
	/**
	 * Keyed by FingerKey.getKey(); it is replaced as a whole by collectFingerprints and serialized
	 * by persist.
	 */
	private HashMap<String, FingerKey> fingerprints = new HashMap<String, FingerKey>();
	private boolean resendFlag = false;
	private long lastEventTime = -1;
	
	/**
	 * The single pending heartbeat task; scheduleFingerprint and onNewBearerCode cancel it before
	 * creating a new one.
	 */
	private Timer timer = null;
	
	/**
	 * Used as a set: each listener maps to itself, so adding the same one twice keeps one entry.
	 */
	HashMap<KeyCheckListener, KeyCheckListener> listeners = new HashMap<KeyCheckListener, KeyCheckListener>();
	
	/** initialisation du manager, appelé qu'une fois **/
	static void init(Context appContext, HSSAgent agent) {
		// Repeat calls are ignored, so the first context and agent stay in use.
		if(instance != null)
			return;
		instance = new SecurityManager(appContext, agent);
	}
	
	/** Constructeur **/
	private SecurityManager(Context appContext, HSSAgent agent) {
		this.appContext = appContext.getApplicationContext();
		this.agent = agent;
		
		this.initializing = true;
		
		// load prefs
		try {
			// Loading falls back in steps. With no encrypted file, prefs start empty. Otherwise
			// the first load is tried, and a null or empty result is forced into the catch. There
			// loadFile is retried with its second argument true. If that also fails, prefs start
			// empty and a type-3 event is reported.
			if(!CryptoManager.getInstance().hasEncryptedFile("HSSSecurityPreferences")) {
				prefs = new PrefFile();
			}
			else {
				try {
					byte[] prefData = CryptoManager.getInstance().loadFile("HSSSecurityPreferences", false);
					
					if(prefData == null || prefData.length == 0)
						throw new Exception("try backup exception");
					
					prefs = new PrefFile(prefData);
				}
				catch(Exception e) {
					try {
						byte[] prefData = CryptoManager.getInstance().loadFile("HSSSecurityPreferences", true);
						
						prefs = new PrefFile(prefData);
					}
					catch(Exception e2) {
						e2.printStackTrace();
						prefs = new PrefFile();
						reportEvent(3, "Security preference file corrupted !");
					}
				}
			}
		}
		catch(Exception e) {
			// Reached when CryptoManager itself throws; prefs start empty so later code can still
			// run.
			prefs = new PrefFile();
			reportEvent(3, "Crypto Manager was not initialized properly");
		}
		
		try {
			// Read or cast failures are ignored, which leaves the empty map from the field
			// initializer. collectFingerprints then sees a size mismatch once any file is hashed
			// and sets fp_changed.
			if(CryptoManager.getInstance().hasEncryptedFile("HSSFingerprints")) {
				byte[] data = CryptoManager.getInstance().loadFile("HSSFingerprints", false);
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
				fingerprints = (HashMap<String, FingerKey>) ois.readObject();
			}
		} catch(Exception e) {
		}
		
		// Runs once per preference store. Without priv.dat or priv.encr, fp_last_sent_success is
		// removed, and collectFingerprints then neither sends nor schedules a heartbeat until a
		// success is recorded again.
		if(!prefs.hasKey("check_fp_sent")) {
			// si la clé de signing n'existe pas, c'est que c'est la première fois, et donc qu'il faudra renvoyer un check
			if(CryptoManager.getInstance() != null && !CryptoManager.getInstance().hasEncryptedFile("priv.dat") && !CryptoManager.getInstance().hasEncryptedFile("priv.encr"))
				prefs.removeValue("fp_last_sent_success");
			
			prefs.putBoolean("check_fp_sent", true);
			persist();
		}
		
		// Both need prefs already loaded, and both run before ready is set.
		collectFingerprints();
		handleRootDetection();			
		
		// Keeps the newest /proc/cpuinfo modification time in "timestamp". The value only moves
		// forward, and it is persisted only when it grows.
		File cpuInfo = new File("/proc/cpuinfo");
		
		if(cpuInfo.exists()) {
			long date = cpuInfo.lastModified();
			if(date > prefs.getValueLong("timestamp", 0)) {
				prefs.putLong("timestamp", date);
				persist();
			}
		}	
		
		ready = true;
		initializing = false;
		
		// Root detection reruns on a create, move-in, attribute or modify event in /system/xbin.
		// The observer is held in a field because a FileObserver that is garbage-collected stops
		// watching.
		systemObserver = new FileObserver("/system/xbin", FileObserver.CREATE | FileObserver.MOVED_TO | FileObserver.ATTRIB | FileObserver.MODIFY) {	
			@Override
			public void onEvent(int event, String path) {
				handleRootDetection();
			}
		};
		
		systemObserver.startWatching();
		
		ConnectionChangeReceiver.getInstance().registerListener(this);
	}
	
	/** sauvegarde de l'objet, appelé quand des paramètres ont changé **/
	private void persist() {			
		// The preferences are written first. Null or empty data returns at once, so the
		// fingerprint map is not saved in that case either.
		try {	
			if(prefs == null || prefs.getData().length == 0)
				return;
			
			if(!CryptoManager.getInstance().saveFile(prefs.getData(), "HSSSecurityPreferences")) {
				HSSLog.error("HSSSecurityManager", "could not save preferences");
				reportEvent(3, "could not save preferences");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ObjectOutputStream oss = null;
		ByteArrayOutputStream baos = null;
		try {
			// The return still passes through the finally block, which has nothing to close
			// because both streams are still null.
			if(fingerprints == null)
				return;
			
			baos = new ByteArrayOutputStream();
			oss = new ObjectOutputStream(baos);
			oss.writeObject(fingerprints);
			
			CryptoManager.getInstance().saveFile(baos.toByteArray(), "HSSFingerprints");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(oss != null) {
				try {
					oss.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			
	}
	
	/**
	 * Value in seconds. A server-supplied fp_frequency overrides the agent default, and zero or
	 * less disables heartbeats.
	 */
	private int getFrequency() {
		if(prefs.hasKey("fp_frequency"))
			return prefs.getValueInt("fp_frequency", 86400);
		else 
			return HSSAgent.getFingerprintFrequency();
	}
	
	/**
	 * Uses the agent's native settings, not the values the server returned. A JSONException leaves
	 * the object partly filled, and it is still returned.
	 */
	private String buildFingerprintJson() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("root_allowed", HSSAgent.isRootAllowedNative() ? 1 : 0);
			json.put("tv_allowed", HSSAgent.isTvOutputAllowedNative() ? 1 : 0);
			json.put("frequency", HSSAgent.getFingerprintFrequency());
			json.put("mandatory", HSSAgent.isFingerprintMandatory() ? 1 : 0);
			json.put("tolerance", HSSAgent.getFingerprintTolerance());
			
			JSONArray array = new JSONArray();
			for(FingerKey fp : fingerprints.values()) {
				array.put(fp.toJSON());
			}			
			
			json.put("fingerprints", array);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	/**
	 * Eleven fixed paths are hashed. Missing or unreadable files are left out, so the map size can
	 * differ between devices and runs.
	 */
	private void collectFingerprints() {
		HashMap<String, FingerKey> newfps = new HashMap<String, FingerKey>();
		FingerKey fk = null;
				
		if((fk = fingerprintFile("/system/framework/framework.jar")) != null)
			newfps.put(fk.getKey(), fk);
		if((fk = fingerprintFile("/system/lib/libsurfaceflinger.so")) != null)
			newfps.put(fk.getKey(), fk);
		if((fk = fingerprintFile("/system/lib/libcrypto.so")) != null)
			newfps.put(fk.getKey(), fk);
		if((fk = fingerprintFile("/system/lib/libmedia.so")) != null)
			newfps.put(fk.getKey(), fk);
		if((fk = fingerprintFile("/system/lib/libmedia_jni.so")) != null)
			newfps.put(fk.getKey(), fk);
		if((fk = fingerprintFile("/system/lib/libmediaplayerservice.so")) != null)
			newfps.put(fk.getKey(), fk);
		if((fk = fingerprintFile("/system/bin/linker")) != null)
			newfps.put(fk.getKey(), fk);
		if((fk = fingerprintFile("/system/bin/netd")) != null)
			newfps.put(fk.getKey(), fk);
		if((fk = fingerprintFile("/system/bin/toolbox")) != null)
			newfps.put(fk.getKey(), fk);
		if((fk = fingerprintFile("/system/bin/screenshot")) != null)
			newfps.put(fk.getKey(), fk);
		if((fk = fingerprintFile("/system/bin/screencap")) != null)
			newfps.put(fk.getKey(), fk);
		
		// Unchanged means the same size, and every new key has an old entry with the same value
		// (ignoring case) and the same size. For example, one file becoming unreadable drops the
		// size by one and sets fp_changed. A null old map counts as changed without setting
		// fp_changed.
		boolean isChanged = true;
		if(fingerprints != null) {
			if(fingerprints.size() == newfps.size()) {
				isChanged = false;
				for(String key : newfps.keySet()) {
					FingerKey oldFp = fingerprints.get(key);
					FingerKey newFp = newfps.get(key);
					
					if(oldFp == null || !oldFp.getValue().toUpperCase().equals(newFp.getValue().toUpperCase()) || oldFp.getSize() != newFp.getSize()) {
						prefs.putBoolean("fp_changed", true);
						isChanged = true;
						break;
					}
				}
			}
			else {
				prefs.putBoolean("fp_changed", true);
			}
		}
		
		// The map is always replaced, but it is only written to disk when it changed.
		fingerprints = newfps;
		
		if(isChanged)
			persist();		
		
		// Heartbeats start here only after a success has been recorded. Otherwise nothing is sent
		// or scheduled.
		if(prefs.hasKey("fp_last_sent_success")) {
			if(shouldSendFingerprint()) {
				sendFingerprint();
			}
			else {
				if(getFrequency() > 0) {
					scheduleFingerprint();
				}
			}
		}
	}
	
	/**
	 * The delay is the frequency in ms minus the time since fp_last_sent, with a floor of 2000 ms.
	 * For example, a frequency of 86400 with 86000 s elapsed gives 400000 ms, and an overdue check
	 * goes negative and becomes 2000 ms.
	 */
	private void scheduleFingerprint() {
		if(timer != null)
			timer.cancel();
		
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				sendFingerprint();
			}
		}, Math.max(2000L, getFrequency() * 1000L - (HSSClockManager.getInstance().getSecureTimeMillis() - prefs.getValueLong("fp_last_sent", 0))));
	}

	/**
	 * Check if rooted phone is allowed according to fingerprint received from server
	 *
	 * @return true if rooted phone is allowed, else false.
	 */
	public boolean isRootAllowed() {
		// A value stored from a server response takes precedence over the native default.
		if(prefs.hasKey("fp_root_allowed"))
			return prefs.getValueBool("fp_root_allowed", false);
		else
			return HSSAgent.isRootAllowedNative();
	}
	

	public boolean shouldSendFingerprint() {
		// True when heartbeats are enabled and either more than the frequency has passed since
		// fp_last_sent or fp_changed is set. For example, a frequency of 3600 with 3601000 ms
		// elapsed returns true.
		return getFrequency() > 0 && (HSSClockManager.getInstance().getSecureTimeMillis() - prefs.getValueLong("fp_last_sent", 0) > getFrequency() * 1000L ||
				prefs.getValueBool("fp_changed", false));
	}
	
	public boolean isBlocked() {
		return prefs.getValueBool("fp_blocked", false);
	}
	
	/**
	 * The window is frequency × tolerance × (mandatory ? 1 : 0) × 1000 ms, measured from the last
	 * success. For example, 86400 × 3 × 1 gives 259200000 ms. A window of 0 never expires. The
	 * operator precedence means frequency ≤ 0 is valid even when blocked.
	 */
	public boolean isFingerprintValid() {
		long tolerence = getFrequency() * (prefs.hasKey("fp_tolerance") ? prefs.getValueInt("fp_tolerance", 0) : HSSAgent.getFingerprintTolerance()) * (prefs.hasKey("fp_mandatory") ? (prefs.getValueBool("fp_mandatory", false) ? 1 : 0) : (HSSAgent.isFingerprintMandatory() ? 1 : 0)) * 1000L;
		long delta = HSSClockManager.getInstance().getSecureTimeMillis() - prefs.getValueLong("fp_last_sent_success", 0);
		
		return getFrequency() <= 0 || (tolerence == 0 || delta <= tolerence) && !isBlocked();
	}
	
	public void sendFingerprint() {
		
		// Returns without notifying listeners; a later bearer change or timer run retries.
		if(!HSSConnectionManager.getInstance().isConnected())
			return;
		
		// Only one heartbeat may be outstanding. The flag is cleared by both callbacks and by the
		// catch below.
		synchronized (this) {
			if(requestInProgress)
				return;
			
			requestInProgress = true;
		}
		
		try {
			HSSRequestManager.getInstance().registerListener(this);
			HashMap<String, String> streamParams = new HashMap<String, String>();
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("e", "hss");
			params.put("m", "securityheartbeat");
			
			fingerprintRequestId = HSSRequestManager.getInstance().addServiceRequest("fingerprint", "hss-lite/device", buildFingerprintJson().getBytes(), params, streamParams, null);
		} catch (Exception e) {
			synchronized (this) {
				requestInProgress = false;
			}
			
			// Iterates over a copy so that listeners can change the map during the callback.
			for(KeyCheckListener l : new ArrayList<KeyCheckListener>(listeners.values()))
				l.onFingerprintCompleted(false);
		}
	}
	
	/**
	 * On first use it creates a 32-byte key and a 16-byte IV and stores them Base64-encoded. Each
	 * one is encrypted with the stored X.509 RSA server key and Base64-encoded again, giving
	 * "<key>…</key>\n<IV>…</IV>\n". Any failure yields null.
	 */
	final String buildKeyPayload() {
		if(prefs == null)
			return null;
		
		// save new key and IV
		if(!prefs.hasKey("secretKey") || !prefs.hasKey("initVector")) {
			prefs.putString("secretKey", Base64.encodeBytes(Generator.generateSecretKeyBytes(32)));
			prefs.putString("initVector", Base64.encodeBytes(Generator.generateSecretKeyBytes(16)));
			
			persist();
		}
		
		if(!prefs.hasKey("servPubKey")) {			
			HSSLog.error("HSSSecurityManager", "can't get private key (public server key missing)");
			return null;
		}
		
		String sPubKey = prefs.getValueString("servPubKey");
		
		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(sPubKey.getBytes()));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(keySpec);
			
			byte[] keyBytes = Base64.decode(prefs.getValueString("secretKey").getBytes());
			byte[] ivBytes = Base64.decode(prefs.getValueString("initVector").getBytes());
			
			String encodedKey = Base64.encodeBytes(CryptoManager.getInstance().encodeBytesAsymetric(keyBytes, publicKey));
			String encodedIv = Base64.encodeBytes(CryptoManager.getInstance().encodeBytesAsymetric(ivBytes, publicKey));
			
			StringBuffer gsbPayload = new StringBuffer();
			// A null result throws here, and the catch below turns that into a null return.
			if(encodedKey != null && encodedIv != null) {
				gsbPayload.append("<key>"+encodedKey+"</key>\n");
				gsbPayload.append("<IV>"+encodedIv+"</IV>\n");
			}
			else throw new InvalidParameterException("wrong server certificate");	
			
			return gsbPayload.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the raw decoded key bytes. Only buildKeyPayload creates the key, so before it runs
	 * this logs, reports a type-3 event and returns null.
	 */
	final byte[] getSecretKey() {
		if(prefs == null) {
			HSSLog.error("HSSSecurityManager", "don't have private key parameters (preferences missing)");
			reportEvent(3, "Missing data");
			return null;
		}
		
		if(!prefs.hasKey("secretKey")) {
			HSSLog.error("HSSSecurityManager", "don't have private key parameters (key missing)");
			reportEvent(3, "Missing data");
			return null;
		}
		
		try {
			return Base64.decode(prefs.getValueString("secretKey").getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Same contract as getSecretKey, but for the stored IV.
	 */
	final byte[] getInitVector() {
		if(prefs == null) {
			HSSLog.error("HSSSecurityManager", "don't have private key parameters (preferences missing)");
			reportEvent(3, "Missing data");
			return null;
		}
		
		if(!prefs.hasKey("initVector")) {
			HSSLog.error("HSSSecurityManager", "don't have private key parameters (iv missing)");
			reportEvent(3, "Missing data");
			return null;
		}
		
		try {
			return Base64.decode(prefs.getValueString("initVector").getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Rooted means either RootChecker or CUtils.nCR reports it. When root is not allowed, the
	 * libraries are reset, or their deletion is flagged for load, and protected downloads are
	 * removed on every detection. The method returns true for a device that is not rooted, and
	 * otherwise whether root is allowed.
	 */
	public boolean handleRootDetection() {
		boolean isRooted = RootChecker.isRooted(appContext) || CUtils.nCR();
		
		if(isRooted) {
			if(!isRootAllowed()) {
				// here, we have to delete the hss part of the app (especially libs)
				if(HSSLibraryManager.getInstance() != null)
					HSSLibraryManager.getInstance().resetLibs();
				else
					HSSLibraryManager.deleteLibsOnLoad = true;
				
				try {
					for(HSSDownload dl : HSSDownloadManager.getInstance().getAllDownloads()) {
						if(dl.isProtected()) {
							HSSDownloadManager.getInstance().deleteDownload(dl.getId());
						}						
					}
				}
				catch(Exception e) {}
			}
			
			HSSLog.debug("HSSSecurityManager", "rooted phone detected");
			
			if(!rootReported) {
				rootReported = true;
				
				// we send a statistics report
				if(CryptoManager.getInstance() != null && !CryptoManager.getInstance().hasEncryptedFile("rooted_found")) {
					// Only the file's presence is checked, so the stats line is sent once across
					// restarts.
					CryptoManager.getInstance().saveFile(new byte[3], "rooted_found");
					
					HashMap<String, String> statsParams = new HashMap<String, String>();
					statsParams.put("e", "hsssdk");
					statsParams.put("m", "rooted");
					HSSStatsManager.getInstance().addLineToStats(1, statsParams);
				}
				
				reportEvent(8, "The phone is rooted !");
			}
					
			return isRootAllowed();
		}
		else {
			return true;
		}
	}

	@Override
	public void onHSSRequestComplete(int requestId, byte[] result, String url) {		
		// Each non-null field of the response overrides the matching pref; 864000 applies only
		// when frequency cannot be read as an int. A status other than "ok" (case ignored) blocks
		// and resets the libraries. fp_last_sent_success is set whenever status is present, even
		// when the device is blocked.
		if(requestId == fingerprintRequestId) {
			try {
				JSONObject rootobj = new JSONObject(new String(result));
				
				if(!rootobj.isNull("root_allowed")) {
					prefs.putBoolean("fp_root_allowed", rootobj.optInt("root_allowed") != 0);
				}
				if(!rootobj.isNull("tv_allowed")) {
					prefs.putBoolean("fp_tv_allowed", rootobj.optInt("tv_allowed") != 0);
				}
				if(!rootobj.isNull("frequency")) {
					prefs.putInt("fp_frequency", rootobj.optInt("frequency", 86400 * 10));
				}
				if(!rootobj.isNull("mandatory")) {
					prefs.putBoolean("fp_mandatory", rootobj.optInt("mandatory") != 0);
				}
				if(!rootobj.isNull("tolerance")) {
					prefs.putInt("fp_tolerance", rootobj.optInt("tolerance"));
				}
				
				if(!rootobj.isNull("status") && !rootobj.optString("status", "ko").toLowerCase().equals("ok")) {					
					// on bloque
					prefs.putBoolean("fp_blocked", true);
					
					// on supprime les librairies
					if(HSSLibraryManager.getInstance() != null)
						HSSLibraryManager.getInstance().resetLibs();
					else
						HSSLibraryManager.deleteLibsOnLoad = true;
				}
				
				prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getSecureTimeMillis());
				prefs.putBoolean("fp_changed", false);
				
				if(!rootobj.isNull("status")) {
					// check successful, next check will be according to frequency
					prefs.putLong("fp_last_sent_success", HSSClockManager.getInstance().getSecureTimeMillis());					
				}
				
				persist();
				
				if(getFrequency() > 0) {
					scheduleFingerprint();
				}
				
				synchronized (this) {
					requestInProgress = false;
				}
					
				for(KeyCheckListener l : new ArrayList<KeyCheckListener>(listeners.values()))
					l.onFingerprintCompleted(isFingerprintValid());					
			}
			catch (Exception je) {
				// A reply that cannot be parsed still counts as an attempt but not as a success.
				// The next try waits a full frequency from now.
				prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getSecureTimeMillis());
				prefs.putBoolean("fp_changed", false);
				persist();
				
				if(getFrequency() > 0) {
					scheduleFingerprint();
				}
				
				synchronized (this) {
					requestInProgress = false;
				}
				
				HSSLog.error("HSSSecurityManager", "error sending fingerprints, valid? "+isFingerprintValid()+", should resend? "+shouldSendFingerprint()+", changed="+prefs.getValueBool("fp_changed", false));
					
				for(KeyCheckListener l : new ArrayList<KeyCheckListener>(listeners.values()))
					l.onFingerprintCompleted(isFingerprintValid());
			}
		}
		else if(requestId == serverKeyRequestId) {
			// Cleared first, so a later callback carrying the old id matches nothing.
			serverKeyRequestId = -1;
			
			try {
				String resultStr = new String(result);
				String[] lines = resultStr.split("\n");
				
				if(lines != null && lines.length >= 2 && lines[0].equalsIgnoreCase("ok")) {
					// The key is everything after the leading "ok\n". For example, "OK\nMIIB…"
					// gives "MIIB…".
					String serverPublicKey = resultStr.substring(3);
					
					setServerPublicKey(serverPublicKey);
					
					// on verifie que c'est bon
					String privKeyBlock = buildKeyPayload();
					
					if(privKeyBlock == null)
						throw new InvalidParameterException("wrong format for public key");
					
					for(KeyCheckListener l : new ArrayList<KeyCheckListener>(listeners.values()))
						l.onServerPublicKeyCompleted(true);
				}
				else {
					for(KeyCheckListener l : new ArrayList<KeyCheckListener>(listeners.values()))
						l.onServerPublicKeyCompleted(false);
				}
			} catch (Exception e) {
				setServerPublicKey((String) null);
					
				for(KeyCheckListener l : new ArrayList<KeyCheckListener>(listeners.values()))
					l.onServerPublicKeyCompleted(false);
			}
		}
	}

	@Override
	public void onHSSRequestError(int requestId, HSSError error) {		
		if(requestId == fingerprintRequestId) {
			// A transport error is handled like a failed attempt: the time is recorded, the change
			// flag is cleared and the next check is rescheduled.
			prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getSecureTimeMillis());
			prefs.putBoolean("fp_changed", false);
			persist();
			
			synchronized (this) {
				requestInProgress = false;
			}
			
			if(getFrequency() > 0) {
				scheduleFingerprint();
			}
				
			for(KeyCheckListener l : new ArrayList<KeyCheckListener>(listeners.values()))
				l.onFingerprintCompleted(isFingerprintValid());
		}
		else if(requestId == serverKeyRequestId) {
			serverKeyRequestId = -1;
			
			for(KeyCheckListener l : new ArrayList<KeyCheckListener>(listeners.values()))
				l.onServerPublicKeyCompleted(false);
		}
	}
	
	/**
	 * Builds the entry from the path, the value returned by CUtils.nMS and the file length. It
	 * returns null for a file that is missing or unreadable, or when an exception occurs.
	 */
	private static FingerKey fingerprintFile(String file) {
		try {
			File f = new File(file);
			
			if(f.exists() && f.canRead()) {
				String sum = CUtils.nMS(file);
				return new FingerKey(file, sum, f.length());
			}
		} catch (Exception e) {}
		
		return null;
	}

	@Override
	public void onNewBearerCode(int bearerCode) {
		// Any nonzero bearer code with a heartbeat due replaces the pending timer with a send 2 s
		// later. sendFingerprint still checks connectivity itself.
		if(bearerCode != 0 && shouldSendFingerprint()) {
			if(timer != null)
				timer.cancel();
			
			timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					sendFingerprint();
				}
			}, 2000L);
		}
	}
	
	/**
	 * Get the instance.
	 * @return the Instance of the singleton.
	 */
	static SecurityManager getInstance() {
		return instance;
	}
	

	/*
	 * signale un évènement especially related to security-related events
	 */
	final void reportEvent(int type, String message) {
		// Exceptions from the agent or its handler are swallowed, since this is also called from
		// the constructor and from error paths.
		HSSLog.warning("HSSSecurityManager", "Security event : "+type+", details : "+message);
		try {
			agent.getSecurityHandler().securityEventReceived(new SecurityEvent(type), message);
		}
		catch(Exception e) {}
	}
	

	/**
	 * Add a KeyCheckListener
	 * @param listener
	 */
	public void addListener(KeyCheckListener listener) {
		listeners.put(listener, listener);
	}

	/**
	 * Null removes the key, after which buildKeyPayload returns null until a new key is set.
	 */
	final void setServerPublicKey(String serverPublicKey) {
		if(serverPublicKey == null)
			prefs.removeValue("servPubKey");
		else	
			prefs.putString("servPubKey", serverPublicKey);
		
		persist();
	}
}
