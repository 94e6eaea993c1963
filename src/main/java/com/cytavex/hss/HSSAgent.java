package com.cytavex.hss;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaDrm;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.handlers.HSSSecurityHandler;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.key.LgyKeyTool;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main class for HSS interaction
 */
public class HSSAgent {

	/**
	 * Use PlayReady DRM
	 */
	public static final int DRM_PLAYREADY_1_2 = 0x01;
	/** Use Marlin DRM */
	public static final int DRM_MARLIN = 0x02;
	/** Widevine L3 */
	public static final int DRM_WIDEVINE_LEVEL_3 = 0x08;
	/** Use PlayReady DRM 3.0 */
	public static final int DRM_PLAYREADY_3_0 = 0x10;
	/** Widevine L2 */
	public static final int DRM_WIDEVINE_LEVEL_2 = 0x20;
	/**
	 * Use Widevine L1 (protected video path) DRM
	 */
	public static final int DRM_WIDEVINE_LEVEL_1 = 0x40;
	/** Use verimatrix DRM */
	public static final int DRM_VERIMATRIX = 0x04;

	/**
	 * Failure codes reported by getInitializeFailedReason(); check_context may also return its own
	 * nonzero codes, which are stored unchanged, and initialize() uses -1 when no specific reason
	 * was set.
	 */
	public static final int HSS_FAILED_NO_LICENSE_KEY = 1;
	public static final int HSS_FAILED_NO_LICENSE = 2;
	public static final int HSS_FAILED_EXPIRED = 3;
	public static final int HSS_FAILED_WRONG_PARAMETERS = 4;
	public static final int HSS_FAILED_CORRUPTED = 5;
	public static final int HSS_FAILED_WRONG_APK_SIGNATURE = 6;
	public static final int HSS_FAILED_WRONG_PROCESS = 7;

	final static boolean sTestMode = false;
	static final boolean sVerboseDrmLog = true;
	static {
		String[][] testEntries = new String[1][];
		testEntries[0] = new String[] {
				"test",
				"2"
		};
		// Native libraries load in dependency order, with the shared C++ runtime first; the native
		// methods below fail with UnsatisfiedLinkError if loading did not succeed.
		try {
			System.loadLibrary("c++_shared");
			System.loadLibrary("lgykeytool");
			System.loadLibrary("lgys");
			System.loadLibrary("lgyhss");
		}
		catch (Exception ignored) {
		}
	}
	/**
	 * Zero means no failure recorded. It is static, so a failed attempt leaves its reason in place
	 * until another failure overwrites it.
	 */
	private static int sInitFailedReason;
	static HSSAgent sInstance;
	static boolean sInitializing;
	protected HSSParams mParams;
	protected HSSSecurityHandler mSecurityHandler;

	Context appContext;

	protected AbstractHssMarker mDrmHandler;
	/**
	 * -1 means not yet computed. Any real result is a bitmask of 0 or more, so it never collides
	 * with this value.
	 */
	private int cachedDrmAgents = -1;
	private static HSSLicenseAcquisitionDeledate sLicenseAcquisitionDelegate = null;
	// used for license callback
	private static int sNextRequestId = 1;
	/**
	 * Guards sNextRequestId and sPendingRunnables, which are touched by sendLicenseRequest and
	 * processLicenseResponse from different threads.
	 */
	private static Object sRequestLock = new Object();
	private static HashMap<Integer, ParameterRunnable> sPendingRunnables = new HashMap<Integer, ParameterRunnable>();
	/**
	 * Resolved by reflection once. It is null when the class does not exist, and getSystemProperty
	 * then returns null for every property.
	 */
	private final static Class<?> sSystemPropertiesClass = loadSystemPropertiesClass();

	/**
	 * Checks run before any manager is initialized, so a rejected call leaves no global state
	 * behind except sInitFailedReason.
	 */
	private HSSAgent(Context context, HSSParams params, HSSSecurityHandler sh) {
		mParams = params;
		mSecurityHandler = sh;
		if (context == null) {
			sInitFailedReason = HSSAgent.HSS_FAILED_WRONG_PARAMETERS;
			throw new IllegalArgumentException("Context must not be null");
		}
		if (!isMainProcess(context)) {
			sInitFailedReason = HSSAgent.HSS_FAILED_WRONG_PROCESS;
			throw new IllegalStateException("HSS cannot be initialized from a secondary process");
		}
		if (mParams == null) {
			sInitFailedReason = HSSAgent.HSS_FAILED_WRONG_PARAMETERS;
			throw new IllegalArgumentException("A HSSParams instance must be provided");
		}
		// Reached only once context, process and params are valid; the security handler check
		// still follows.
		sInitializing = false;
		if (mSecurityHandler == null) {
			sInitFailedReason = HSSAgent.HSS_FAILED_WRONG_PARAMETERS;
			throw new IllegalArgumentException("A HSSSecurityHandler instance must be provided");
		}
		appContext = context.getApplicationContext();
		HSSLog.d("HSSAgent", "files dir: " + appContext.getFilesDir().toString());
		// Native license check against package name, device model and files directory. Any nonzero
		// result is used directly as the failure reason.
		int error = check_context(appContext.getPackageName(), android.os.Build.MODEL, appContext.getFilesDir().toString());
		if (error != 0) {
			sInitFailedReason = error;
			throw new IllegalStateException("No valid license found");
		}
		{
			String cryptoFilesDir = null;
			cryptoFilesDir = appContext.getFilesDir().getAbsolutePath() + File.separator + "hss";
			// A CryptoManager failure is recorded but construction continues, so initialize() can
			// still succeed while getInitializeFailedReason() is nonzero.
			try {
				CryptoManager.initialize(appContext, cryptoFilesDir);
			}
			catch (Exception e) {
				// An IllegalStateException whose message mentions "DataLib" is classified as a
				// signature mismatch; every other failure counts as corruption.
				if ((e instanceof IllegalStateException) && (e.getMessage() != null) && e.getMessage().contains("DataLib"))
					sInitFailedReason = HSSAgent.HSS_FAILED_WRONG_APK_SIGNATURE;
				else
					sInitFailedReason = HSSAgent.HSS_FAILED_CORRUPTED;
				e.printStackTrace();
				Log.e("HSSAgent", "Could not initialize CryptoManager");
			}
		}
		// The receiver singleton is created before the managers start, and the same instance is
		// registered for both intents below.
		ConnectionChangeReceiver.getInstance();
		RequestManager.initialize(appContext, mParams.certStoreResource);
		RequestManager.getInstance().setCategoryHandler(new HSSRequestCategoryHandler(mParams.downloadThreads));
		// Later managers receive this agent or appContext, so this order is the dependency order.
		// mDrmHandler is only valid after LgyDRMHandler.init.
		HSSClockManager.init();
		HSSConnectionManager.init(appContext);
		HSSStatsManager.init(appContext, this);
		HSSAuthentManager.init(appContext, this);
		SecurityManager.init(appContext, this);
		HSSRequestManager.init(this);
		HSSLibraryManager.init(this, mParams);
		LgyDRMHandler.init(appContext);
		mDrmHandler = LgyDRMHandler.getInstance();
		HSSDownloadManager.init(appContext, this);
		try {
			appContext.registerReceiver(ConnectionChangeReceiver.getInstance(), new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE"));
		}
		catch (Exception e) {
			HSSLog.e("HSSAgent", "could not register ConnectionChangeReceiver: " + e.getMessage());
			e.printStackTrace();
		}
		// The idle mode broadcast exists only on API 23 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				appContext.registerReceiver(ConnectionChangeReceiver.getInstance(), new IntentFilter(
						"android.os.action.DEVICE_IDLE_MODE_CHANGED"));
			}
			catch (Exception e) {
				HSSLog.e("HSSAgent", "could not register ConnectionChangeReceiver for idle mode change: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only when this pid's process name equals the package name. A process with a ":suffix"
	 * name, or a null process list, counts as secondary.
	 */
	private static boolean isMainProcess(Context context) {
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		if (processInfos != null) {
			for (RunningAppProcessInfo processInfo : processInfos) {
				if (processInfo.pid == android.os.Process.myPid()) {
					if (processInfo.processName.equals(context.getPackageName()))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Manually add a line of text to the stats
	 * @param logLevel severity of the stat
	 * @param stat key-value map of the stats
	 * @throws IllegalStateException when HSS is not initalized
	 */
	static public void addLineOfStats(int logLevel, Map<String, String> stat) {
		// Requires both the agent and the stats manager. Either one being null throws.
		if ((sInstance == null) || (HSSStatsManager.getInstance() == null)) {
			throw new IllegalStateException();
		}
		HSSStatsManager.getInstance().addLineToStats(logLevel, stat);
	}

	static native long get_hd_root_max_bitrate();

	static native long get_hd_root_max_pixels();

	private static native String client();

	private static native String client_version();

	private static native int stats_level();

	private static native String hss_url();

	private static native String hss_service_id();

	static native boolean is_hd_root_overridable();

	static native boolean is_hd_root_allowed();

	private static native boolean is_root_allowed();

	private static native boolean is_tv_output_allowed();

	private static native boolean is_marlin_allowed();

	private static native boolean is_verimatrix_allowed();

	private static native boolean is_playready_allowed();

	private static native boolean are_stats_after_premium_content();

	private static native boolean local_certificates();

	private static native int fingerprint_frequency();

	private static native int fingerprint_tolerance();

	private static native boolean fingerprint_mandatory();

	private static native int check_context(String package_name, String model, String files_dir);

	/**
	 * Raw native setting. isRootAllowed() prefers the SecurityManager value when that manager
	 * exists.
	 */
	static boolean isRootAllowedNative() {
		return is_root_allowed();
	}

	static int getFingerprintFrequency() {
		return fingerprint_frequency();
	}

	static int getFingerprintTolerance() {
		return fingerprint_tolerance();
	}

	static boolean isFingerprintMandatory() {
		return fingerprint_mandatory();
	}

	/**
	 * Retrieve the alternate device ID from the HSS authentication manager
	 * @return an alternate deviceId
	 * @throws IllegalStateException when HSS is not initalized
	 */
	static public String getA() {
		if ((sInstance == null) || (HSSAuthentManager.getInstance() == null)) {
			throw new IllegalStateException();
		}
		return HSSAuthentManager.getInstance().getAltDeviceId();
	}

	/**
	 * Retrieve the HSSAccountManager
	 * @return the HSSAccountManager
	 * @throws IllegalStateException when HSS is not initalized
	 */
	static public HSSAccountManager getAccountManager() {
		if ((sInstance == null) || (HSSAccountManager.getInstance() == null)) {
			throw new IllegalStateException();
		}
		return HSSAccountManager.getInstance();
	}

	/**
	 * Retrieve the HSSConnectionManager
	 * @return the HSSConnectionManager
	 * @throws IllegalStateException when HSS is not initalized
	 */
	static public HSSConnectionManager getConnectionManager() {
		if ((sInstance == null) || (HSSConnectionManager.getInstance() == null)) {
			throw new IllegalStateException();
		}
		return HSSConnectionManager.getInstance();
	}

	/**
	 * Retrieve the current date as given by the HSS clock manager
	 * @throws IllegalStateException when HSS is not initalized
	 * @return the current date
	 */
	static public Date getDate() {
		// The guard tests the connection manager, not the clock manager, so it assumes the clock
		// was started in the same init sequence.
		if ((sInstance == null) || (HSSConnectionManager.getInstance() == null)) {
			throw new IllegalStateException();
		}
		HSSClockManager cm = HSSClockManager.getInstance();
		return new Date(cm.getSecureTimeMillis());
	}

	/**
	 * Retrieve the device ID of the HSS client
	 * @return the device ID, or null if it is unavailable
	 * @throws IllegalStateException when HSS is not initalized
	 */
	static public String getDeviceId() {
		if ((sInstance == null) || (HSSAuthentManager.getInstance() == null)) {
			throw new IllegalStateException();
		}
		// An unavailable device ID is returned as null, not thrown. Callers must handle null.
		try {
			return HSSAuthentManager.getInstance().getDeviceIdChecked();
		}
		catch (DeviceIdUnavailableException e) {
			return null;
		}
	}

	/**
	 * Retrieve the HSSDownloadManager
	 * @return the HSSDownloadManager instance
	 * @throws IllegalStateException when HSS is not initalized
	 */
	static public HSSDownloadManager getDownloadManager() {
		if ((sInstance == null) || (HSSConnectionManager.getInstance() == null)) {
			throw new IllegalStateException();
		}
		return HSSDownloadManager.getInstance();
	}

	/**
	 * Retrieve an error code if HSS Agent was not able to initialize correctly
	 * @return an error code signaling failure, or 0 if init went well
	 */
	static public int getInitializeFailedReason() {
		return sInitFailedReason;
	}

	/**
	 * Retrieve the singleton instance of the HSSAgent
	 * @return an instance of the HSSAgent, or null if not properly initialized
	 */
	static public HSSAgent getInstance() {
		return sInstance;
	}

	/**
	 * Retrieve the HSSRequestManager
	 * @return the HSSRequestManager
	 * @throws IllegalStateException when HSS is not initalized
	 */
	static public HSSRequestManager getRequestManager() {
		if ((sInstance == null) || (HSSConnectionManager.getInstance() == null)) {
			throw new IllegalStateException();
		}
		return HSSRequestManager.getInstance();
	}

	/**
	 * Retrieve the current ROM fingerprint of the device as seen by the HSS
	 * server
	 * @return a string describing the device
	 * @throws IllegalStateException when HSS is not initalized
	 */
	static public String getRomId() {
		if ((sInstance == null) || (HSSAuthentManager.getInstance() == null)) {
			throw new IllegalStateException();
		}
		return HSSAuthentManager.getInstance().getUserAgent();
	}

	/**
	 * Retrieve the secured time from the HSS clock manager
	 * @return the secured time in milliseconds
	 * @throws IllegalStateException when HSS is not initalized
	 */
	static public long getTime() {
		if ((sInstance == null) || (HSSConnectionManager.getInstance() == null)) {
			throw new IllegalStateException();
		}
		return HSSClockManager.getInstance().getSecureTimeMillis();
	}

	/**
	 * Helper for Verimatrix unique id generation
	 * @return the deviceId in upper case without colons, or null
	 */
	public static String getVerimatrixUniqueId() {
		if ((sInstance == null) || (HSSAuthentManager.getInstance() == null)) {
			throw new IllegalStateException();
		}
		try {
			// Example: "ab:cd:ef" becomes "ABCDEF". Any exception, including a missing ID, yields
			// null.
			return HSSAuthentManager.getInstance().getDeviceIdChecked().toUpperCase().replace(":", "");
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Retrieve the HSS library credential version
	 * @return a string containing the current version of HSS client
	 */
	public static String getVersion() {
		String strVersion = null;
		// Falls back to a fixed version label when the native client version is null or empty.
		if (!TextUtils.isEmpty(client_version())) {
			strVersion = "HSS " + client_version() + " for " + client();
		}
		else {
			strVersion = "HSS 4.9.30 for " + client();
		}
		return strVersion;
	}

	static int getStatsLevel() {
		return stats_level();
	}

	static String getHssUrl() {
		return hss_url();
	}

	static String getHssServiceId() {
		return hss_service_id();
	}

	static boolean hasLocalCertificates() {
		return local_certificates();
	}

	/**
	 * Initialize the HSSAgent
	 * @param context an application context (should not hold a reference to an
	 *        activity context)
	 * @param params HSS parameters
	 * @param sh the security handler
	 * @param licenseKey the binary contents of the application.key file
	 * @return true if successful, false otherwise
	 * @see HSSParams
	 * @see HSSSecurityHandler
	 */
	public static boolean initialize(Context context, HSSParams params, HSSSecurityHandler sh, byte[] licenseKey) {
		// Idempotent: once an instance exists, later calls return true without checking the new
		// arguments.
		if (sInstance != null) {
			return true;
		}
		try {
			// A null or empty key is only logged here. The install call below then decides whether
			// to throw.
			if (licenseKey == null)
				HSSLog.e("HSSAgent", "no application.key was found/provided to HSSAgent");
			else if (licenseKey.length == 0)
				HSSLog.e("HSSAgent", "empty application.key was found/provided to HSSAgent");
			LgyKeyTool.installFromStream(context, new ByteArrayInputStream(licenseKey));
			// sInstance is assigned only after the constructor finishes, so isInitialized() never
			// reports a partly built agent.
			sInstance = new HSSAgent(context, params, sh);
		}
		catch (Exception e) {
			// Keeps a specific reason that was already set. Otherwise -1 marks an unclassified
			// failure.
			if (sInitFailedReason == 0)
				sInitFailedReason = -1;
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Same as getInstance()
	 * @return the singleton instance of the HSSAgent
	 */
	static public HSSAgent instance() {
		return sInstance;
	}

	/**
	 * Check whether the HSS client is correctly set up
	 * @return true if successfully initialized, false otherwise
	 */
	static public boolean isInitialized() {
		return (sInstance != null);
	}

	static public boolean isRooted() {
		if (HSSAgent.sInstance != null) {
			// True if either the Java check or the native check reports root.
			return RootChecker.isRooted(HSSAgent.sInstance.appContext) || CUtils.nCR();
		}
		throw new IllegalStateException();
	}

	static boolean isTvOutputAllowedNative() {
		return is_tv_output_allowed();
	}

	static boolean areStatsAfterPremiumContent() {
		return are_stats_after_premium_content();
	}

	final HSSSecurityHandler getSecurityHandler() {
		return mSecurityHandler;
	}

	private static Class<?> loadSystemPropertiesClass() {
		try {
			return Class.forName("android.os.SystemProperties");
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static String getSystemProperty(String propName) {
		try {
			// Uses the hidden SystemProperties.get(String). Any reflection failure, including a
			// null class, returns null.
			return (String) sSystemPropertiesClass.getMethod("get", String.class).invoke(null, propName);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Hand a license response to the pending request with the given id
	 * @param callbackId id of callback
	 * @param response response
	 */
	public static void processLicenseResponse(int callbackId, byte[] response) {
		ParameterRunnable runnable = null;
		// Removing under the lock means each id is dispatched at most once. A duplicate or unknown
		// id only logs.
		synchronized (sRequestLock) {
			runnable = sPendingRunnables.remove(callbackId);
		}
		if (runnable != null) {
			try {
				// Runs outside the lock so that a slow callback does not block new requests.
				runnable.run(response);
			} catch (Exception e) {
				e.printStackTrace();
				HSSLog.e("HSSAgent", "processLicenseResponse: exception when trying to process response with id " + callbackId);
			}
		} else {
			HSSLog.e("HSSAgent", "processLicenseResponse: could not find request id " + callbackId);
		}
	}

	public static void setLicenseAcquisitionDelegate(HSSLicenseAcquisitionDeledate delegate) {
		sLicenseAcquisitionDelegate = delegate;
	}

	public HSSParams getParams() {
		return mParams;
	}

	/**
	 * Retrieve the list of available DRM agents.
	 * @return the bitmask of supported DRM agents. Use {@link com.cytavex.hss.HSSAgent#DRM_MARLIN}, {@link com.cytavex.hss.HSSAgent#DRM_PLAYREADY_1_2},
	 * {@link com.cytavex.hss.HSSAgent#DRM_VERIMATRIX}, {@link com.cytavex.hss.HSSAgent#DRM_WIDEVINE_LEVEL_3},
	 * {@link com.cytavex.hss.HSSAgent#DRM_WIDEVINE_LEVEL_2}, {@link com.cytavex.hss.HSSAgent#DRM_WIDEVINE_LEVEL_1} masks to parse the result.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public int getSupportedDrmAgents() {
		// Computed once per agent and cached. Later changes to the params or to native flags do
		// not affect the result.
		synchronized (this) {
			if (cachedDrmAgents == -1) {
				// Marlin and PlayReady count only when the license allows them and their native
				// library is packaged in the app.
				boolean hasMarlin = isMarlinAllowed() && (new File(appContext.getApplicationInfo().nativeLibraryDir + "/libWasabiJni.so").exists());
				boolean hasPlayready = isPlayreadyAllowed() && (new File(appContext.getApplicationInfo().nativeLibraryDir + "/liblgymsdrm.so").exists());
				int widevineAgent = 0;
				MediaDrm widevineDrm = null;
				// Widevine detection needs API 19 or later. On older devices no Widevine bit is
				// set.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					try {
						if (sVerboseDrmLog)
							HSSLog.d("HSSAgent", "getSupportedDrmAgents: this SDK supports Widevine, check device now");
						boolean hasWV = sVerboseDrmLog && WidevineDrm.getInstance().supported;
						if (hasWV)
							HSSLog.d("HSSAgent", "getSupportedDrmAgents: this device supports Widevine");
						if (hasWV) {
							widevineDrm = WidevineDrm.getInstance().createMediaDrm();
							String wvLevel = widevineDrm.getPropertyString("securityLevel").toUpperCase();
							boolean forcedWidevineL3 = false;
							if (sVerboseDrmLog)
								HSSLog.d("HSSAgent", "getSupportedDrmAgents: maximum widevine level: " + wvLevel);
							// Forcing L3 through params or a model list overrides whatever level
							// the device reports.
							if (mParams.forceWidevineL3 || (mParams.modelsForcedWidevineL3.contains(Build.MODEL))) {
								forcedWidevineL3 = true;
							}
							// test-keys builds or a missing bootloader property mean a non-release device
							if (Build.TAGS.contains("test-keys")) {
								HSSLog.d("HSSAgent", "getSupportedDrmAgents: this is not a release build, forcing widevine L3");
								forcedWidevineL3 = true;
							}
							else if ((getSystemProperty("ro.bootimage.build.fingerprint") != null)
									&& getSystemProperty("ro.bootimage.build.fingerprint").contains("test-keys")) {
								HSSLog.d("HSSAgent", "getSupportedDrmAgents: this is not a release build (bootimage), forcing widevine L3");
								forcedWidevineL3 = true;
							}
							else if (getSystemProperty("ro.bootloader") == null) {
								HSSLog.d("HSSAgent", "getSupportedDrmAgents: this is not a release build (bootloader), forcing widevine L3");
								forcedWidevineL3 = true;
							}
							// Only an exact "L1" or "L2" after upper-casing keeps that level. Any
							// other value, or a forced case, falls back to L3.
							if ((wvLevel != null) && wvLevel.equals("L1") && !forcedWidevineL3) {
								widevineAgent = DRM_WIDEVINE_LEVEL_1;
							}
							else if ((wvLevel != null) && (wvLevel.equals("L2") && !forcedWidevineL3)) {
								widevineAgent = DRM_WIDEVINE_LEVEL_2;
							}
							else {
								widevineAgent = DRM_WIDEVINE_LEVEL_3;
							}
							if (widevineAgent == DRM_WIDEVINE_LEVEL_3)
								WidevineDrm.getInstance().forceL3Level();
							widevineDrm.release();
						}
					}
					catch (Exception e) {
						HSSLog.e("HSSAgent", "getSupportedDrmAgents: exception when checking widevine support: " + e.getMessage());
					}
					finally {
						// Runs on success and on failure, so a MediaDrm opened before an exception
						// is still handed to releaseDrm.
						WidevineDrm.getInstance().releaseDrm(widevineDrm);
					}
				}
				boolean hasVerimatrix = isVerimatrixAllowed() && (new File(appContext.getApplicationInfo().nativeLibraryDir + "/libViewRightWebClient.so").exists());
				// Example: Marlin plus Widevine L1 gives 0x02 | 0x40 = 0x42. The PlayReady 3.0 bit
				// is never set here.
				cachedDrmAgents = (hasMarlin ? DRM_MARLIN : 0) | (hasPlayready ? DRM_PLAYREADY_1_2 : 0)
						| widevineAgent | (hasVerimatrix ? DRM_VERIMATRIX : 0);

			}
			return cachedDrmAgents;
		}
	}

	public boolean isMarlinAllowed() {
		return is_marlin_allowed();
	}

	public boolean isPlayreadyAllowed() {
		return is_playready_allowed();
	}

	public boolean isRootAllowed() {
		SecurityManager sm = SecurityManager.getInstance();
		if (sm != null) {
			return sm.isRootAllowed();
		}
		return is_root_allowed();
	}

	public boolean isTVOutputAllowed() {
		SecurityManager sm = SecurityManager.getInstance();
		if (sm != null) {
			// A stored "fp_tv_allowed" preference takes precedence over the native default.
			if (sm.prefs.hasKey("fp_tv_allowed"))
				return sm.prefs.getValueBool("fp_tv_allowed", false);
			return is_tv_output_allowed();
		}
		return is_tv_output_allowed();
	}

	/**
	 * Returns true if the given DRM agents mask holds Widevine L1 (secure video
	 * path)
	 * @return whether the DRM_WIDEVINE_LEVEL_1 bit is set
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean isSecureVideoPathAvailable(int availableDRMs) {
		return (availableDRMs & DRM_WIDEVINE_LEVEL_1) != 0;
	}

	public boolean isVerimatrixAllowed() {
		return is_verimatrix_allowed();
	}

	static boolean sendLicenseRequest(int drmagent, byte[] licenseChallenge, byte[] assetPrivateData, String licenseUrl,
																		String strLicenseType, Map<String, String> requestHeaders, ParameterRunnable runnable) {
		// With no delegate, true tells the caller to send the request itself. With a delegate, the
		// runnable is stored under the id before the delegate sees it, so a synchronous
		// processLicenseResponse can find it.
		synchronized (sRequestLock) {
			if (sLicenseAcquisitionDelegate != null) {
				sPendingRunnables.put(sNextRequestId, runnable);
				// The id is post-incremented while the lock is held, so every request gets a
				// distinct id. The delegate's true result means it takes over the request, so
				// false is returned.
				return !sLicenseAcquisitionDelegate.onHSSShouldSendLicenseRequest(sNextRequestId++, drmagent,
						licenseChallenge, assetPrivateData, licenseUrl, strLicenseType, requestHeaders);
			}
			return true;
		}
	}
}
