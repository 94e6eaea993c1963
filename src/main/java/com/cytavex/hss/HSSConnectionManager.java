/*
 * Works out which kind of network the device is using, as int codes and short labels, and asks a
 * server whether that network is authorized. confirmCurrentNetwork records the current bearer, and
 * the BSSID when on Wi-Fi. It then registers this object with HSSRequestManager and queues an
 * "isAuthorizedNetwork" request. The matching completion or error callback parses the XML reply
 * and caches the verdict per bearer code, or per BSSID for Wi-Fi. It then unregisters, clears the
 * pending id and notifies listeners. The isXxxConfirmed getters only read those caches, and init
 * must run before getInstance returns anything but null.
 */
package com.cytavex.hss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.xml.IsAuthorizedNetworkHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Singleton that acts as its own request listener, but only while one confirmation request is
 * pending.
 */
public class HSSConnectionManager implements HSSRequestListener {

	/**
	 * Receives the bearer code and BSSID recorded when the confirmation started, plus one of the
	 * NETWORK_* values; the BSSID is null for non-Wi-Fi bearers.
	 */
	public static interface ConnectionManagerListener {
		public void onNetworkConfirmationUpdate(int connectionCode, String bssid, int networkConfirmation);
	}

	/**
	 * Codes returned by detectBearer; getBearer pairs each with the CONNECTION_* label of the same
	 * suffix, e.g. 6 with "WIFI".
	 */
	public static final int CODE_CONNECTION_OFF = 0;
	public static final int CODE_CONNECTION_GPRS = 1;
	public static final int CODE_CONNECTION_EDGE = 2;
	public static final int CODE_CONNECTION_3G = 3;
	public static final int CODE_CONNECTION_LTE = 4;
	public static final int CODE_CONNECTION_CDMA = 5;
	public static final int CODE_CONNECTION_WIFI = 6;
	public static final int CODE_CONNECTION_WIMAX = 7;
	public static final int CODE_CONNECTION_ETHERNET = 8;
	public static final int CODE_CONNECTION_BLUETOOTH = 9;
	public static final int CODE_CONNECTION_OTHER = 10;

	/**
	 * Network have been confirmed by the server
	 */
	public static final int NETWORK_CONFIRMED = 0;
	
	/**
	 * Network is unknown or could not be determined : a validation request must be send to the server
	 */
	public static final int NETWORK_UNKNOWN = 1;
	
	/**
	 * Network have been forbidden by the server
	 */
	public static final int NETWORK_FORBIDDEN = 2;
	
	
	public static final String CONNECTION_OFF = "OFF";
	public static final String CONNECTION_GPRS = "GPRS";
	public static final String CONNECTION_EDGE = "EDGE";
	public static final String CONNECTION_3G = "3G";
	public static final String CONNECTION_LTE = "LTE";
	public static final String CONNECTION_CDMA = "CDMA";
	public static final String CONNECTION_WIFI = "WIFI";
	public static final String CONNECTION_WIMAX = "WIMAX";
	public static final String CONNECTION_ETHERNET = "ETH";
	public static final String CONNECTION_BLUETOOTH = "BTH";
	public static final String CONNECTION_OTHER = "OTH";
	

	/**
	 * Stays null until init runs, so getInstance callers get null before that.
	 */
	public static HSSConnectionManager sInstance = null;
	
	Context context = null;

	private ConnectivityManager connectivityManager = null;
	WifiManager wifiManager = null;
	private TelephonyManager telephonyManager = null;
	PowerManager powerManager = null;

	WifiManager.WifiLock wifiLock = null;
	PowerManager.WakeLock wakeLock = null;

	/**
	 * Server verdicts for non-Wi-Fi bearers, keyed by bearer code; only onHSSRequestComplete
	 * writes entries and nothing here removes them.
	 */
	private HashMap<Integer, Integer> networkConfirmations = new HashMap<Integer, Integer>();
	/**
	 * Server verdicts for Wi-Fi, keyed by access point BSSID, so each access point is confirmed
	 * separately.
	 */
	private HashMap<String, Integer> wifiApConfirmations = new HashMap<String, Integer>();
	
	
	private XmlRequestBuilder requestBuilder = null;
	
	private Set<ConnectionManagerListener> listeners = new HashSet<ConnectionManagerListener>();
	
	// background network validation process
	private int pendingRequestId = -1;
	/**
	 * Snapshot taken when the request is sent; onHSSRequestComplete compares it with the live
	 * network to drop stale answers, and notifyListeners reports it.
	 */
	private int confirmingBearer = -1;
	private String confirmingBssid = null;
	
	
	/**
	 * Keeps the application context so the singleton does not hold on to a shorter-lived caller
	 * context.
	 */
	private HSSConnectionManager(Context context) {
		this.context = context.getApplicationContext();
		this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		this.powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		this.requestBuilder = new XmlRequestBuilder();
	}
	
	/**
	 * Only the first call creates the instance; later calls, even with another context, are
	 * ignored.
	 */
	static void init(Context context) {
		if(sInstance != null) return;
		sInstance = new HSSConnectionManager(context);
	}

	static synchronized HSSConnectionManager getInstance() {
		return sInstance;
	}
	
	/**
	 * Returns null when there is no connection info or no BSSID; otherwise returns the BSSID text
	 * as WifiManager reports it.
	 */
	private String getBssid() {
		if (wifiManager.getConnectionInfo() == null || wifiManager.getConnectionInfo().getBSSID() == null) return null;  
		String bssid = String.valueOf(wifiManager.getConnectionInfo().getBSSID());
		return bssid;
	}
	
	/**
	 * Doze is checked first, then whether there is an active connected network, then its type;
	 * mobile networks are split further by the telephony network type. For example, TYPE_MOBILE
	 * with NETWORK_TYPE_HSPAP gives 3, while an unlisted mobile subtype or an unlisted network
	 * type gives CODE_CONNECTION_OTHER.
	 */
	final int detectBearer() {
		// reset bearer if in doze mode as no connection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On API 23+ in idle mode without a battery-optimization exemption, OFF is reported
			// whatever the active network is, so HSSConstraintsChecker treats the device as having
			// no connection.
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (powerManager.isDeviceIdleMode() && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
				HSSLog.d("HSSConnectionManager", "Fake connection OFF as device is in doze mode and we are not whitelisted");
				return CODE_CONNECTION_OFF;
			}
		}
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || ! networkInfo.isConnected()) {
			return CODE_CONNECTION_OFF;
		}
		
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return CODE_CONNECTION_WIFI;
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
			return CODE_CONNECTION_WIMAX;
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
			return CODE_CONNECTION_ETHERNET;
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
			return CODE_CONNECTION_BLUETOOTH;
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			// Reached only for TYPE_MOBILE; the subtype comes from the telephony service rather
			// than from networkInfo.
			int networkType = telephonyManager.getNetworkType();
			if(networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
				return CODE_CONNECTION_GPRS;
			} else if(networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
				return CODE_CONNECTION_EDGE;
			} else if( (
					networkType == TelephonyManager.NETWORK_TYPE_UMTS ||
					networkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
					networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
					networkType == TelephonyManager.NETWORK_TYPE_HSPA ||
					networkType == TelephonyManager.NETWORK_TYPE_HSPAP) ) {
				return CODE_CONNECTION_3G;
			} else if(networkType == TelephonyManager.NETWORK_TYPE_LTE) {
				return CODE_CONNECTION_LTE;
			} else if(networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
				return CODE_CONNECTION_CDMA;
			} else {
				return CODE_CONNECTION_OTHER;
			}
		} else {
			return CODE_CONNECTION_OTHER;
		}
	}

	/**
	 * Each loop keeps releasing until isHeld is false, so a reference-counted lock acquired
	 * several times ends fully released; the field is then nulled.
	 */
	final void releaseWakeLocks()
	{
		if (wifiLock != null)
		{
			while (wifiLock.isHeld())
			{
				wifiLock.release();
			}
			wifiLock = null;
		}
		
		if (wakeLock != null)
		{
			while (wakeLock.isHeld())
			{
				wakeLock.release();
			}
			wakeLock = null;
		}
	}
	
	/**
	 * Synchronized, and returns at once while pendingRequestId is 0 or more, so only one
	 * confirmation is in flight at a time.
	 */
	public synchronized void confirmCurrentNetwork() {
		// already started
		if (pendingRequestId >= 0) return;
		
		// cache current detected bearer
		confirmingBearer = getBearerCode();
		
		// special case : we want wifi AP confirmation
		if (confirmingBearer == CODE_CONNECTION_WIFI) {
			// On Wi-Fi, the verdict is stored per access point, so the BSSID is needed before
			// anything is sent.
			confirmingBssid = getBssid();
			
			// without a bssid the access point cannot be confirmed
			if (confirmingBssid == null) {
				// No request is sent here and pendingRequestId stays -1, so a later call can try
				// again.
				notifyListeners(NETWORK_UNKNOWN);
				return;
			}
		} else {
			confirmingBssid = null;
		}
		
		HSSRequestManager requestManager = HSSRequestManager.getInstance();
		// Registering before the request is queued means this object is already listening when the
		// request is added.
		requestManager.registerListener(this);
		byte[] content = XmlRequestBuilder.buildRequestXml("isAuthorizedNetwork", null, null); 
		
		// Callbacks match requests against this id; any value of 0 or more marks a request in
		// flight until a callback resets it to -1.
		pendingRequestId = requestManager.addServiceRequest("IsNetworkConfirmed", null, content, null);
	}

	
	/**
	 * Codes without a case, such as CODE_CONNECTION_OTHER, fall through to "OTH".
	 */
	public String getBearer() {
		switch (detectBearer()) {
		case CODE_CONNECTION_OFF:
			return CONNECTION_OFF;
		case CODE_CONNECTION_GPRS:
			return CONNECTION_GPRS;
		case CODE_CONNECTION_EDGE:
			return CONNECTION_EDGE;
		case CODE_CONNECTION_3G:
			return CONNECTION_3G;
		case CODE_CONNECTION_LTE:
			return CONNECTION_LTE;
		case CODE_CONNECTION_CDMA:
			return CONNECTION_CDMA;
		case CODE_CONNECTION_WIFI:
			return CONNECTION_WIFI;
		case CODE_CONNECTION_WIMAX:
			return CONNECTION_WIMAX;
		case CODE_CONNECTION_ETHERNET:
			return CONNECTION_ETHERNET;
		case CODE_CONNECTION_BLUETOOTH:
			return CONNECTION_BLUETOOTH;
		}
		
		return CONNECTION_OTHER;
	}
	
	public int getBearerCode() {
		return detectBearer();
	}
	
	public boolean isConnected() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	/**
	 * Only Wi-Fi is excluded by network type; the answer then comes from the telephony network
	 * type, which here also accepts IDEN, a type detectBearer maps to OTHER.
	 */
	public boolean isConnectedInMobile() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || ! networkInfo.isConnected()) {
			return false;
		}
		
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return false;
		}
		
		int networkType = telephonyManager.getNetworkType();
		if(networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE
				|| networkType == TelephonyManager.NETWORK_TYPE_UMTS 
				|| networkType == TelephonyManager.NETWORK_TYPE_HSDPA 
				|| networkType == TelephonyManager.NETWORK_TYPE_HSUPA 
				|| networkType == TelephonyManager.NETWORK_TYPE_HSPA 
				|| networkType == TelephonyManager.NETWORK_TYPE_HSPAP 
				|| networkType == TelephonyManager.NETWORK_TYPE_LTE
				|| networkType == TelephonyManager.NETWORK_TYPE_CDMA
				|| networkType == TelephonyManager.NETWORK_TYPE_IDEN)
		{
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isConnectedInWifi() {
		// Goes through detectBearer, so in the doze case this is false even while Wi-Fi is up.
		return getBearer().equals(CONNECTION_WIFI);
	}
	
	public int isCurrentNetworkConfirmed() {
		return isNetworkConfirmed(getBearerCode());
	}
	
	/**
	 * Looks up the current access point; a missing BSSID or no stored verdict both give
	 * NETWORK_UNKNOWN.
	 */
	public int isCurrentWifiAPConfirmed() {
		String bssid = getBssid();
		
		if (bssid == null) {
			return NETWORK_UNKNOWN;
		}
		
		Integer confirmation = wifiApConfirmations.get(bssid);
		if (confirmation == null) {
			return NETWORK_UNKNOWN;
		}
		
		return confirmation;
	}
	
	/**
	 * For Wi-Fi the code is not looked up in networkConfirmations; the verdict for the currently
	 * connected BSSID is used instead.
	 */
	public int isNetworkConfirmed(int bearerCode) {
		if (bearerCode == HSSConnectionManager.CODE_CONNECTION_WIFI) {
			return isCurrentWifiAPConfirmed();
		}
		
		Integer confirmation = networkConfirmations.get(bearerCode);
		if (confirmation == null) {
			return NETWORK_UNKNOWN;
		}
		
		return confirmation;
	}

	
	/**
	 * Replies to other request ids are ignored. If the bearer or the Wi-Fi BSSID changed since the
	 * request was sent, the answer is dropped without caching. For example, a request sent on
	 * Wi-Fi (6) whose reply arrives on LTE (4) gives NETWORK_UNKNOWN.
	 */
	@Override
	public void onHSSRequestComplete(int requestID, byte[] result, String responseCode) {
		// don't care about other requests
		if (pendingRequestId != requestID) return;
		// not relevant anymore if network have changed
		if (confirmingBearer != getBearerCode() 
				|| (confirmingBearer == HSSConnectionManager.CODE_CONNECTION_WIFI && confirmingBssid.equals(getBssid()) == false)) {
			pendingRequestId = -1;
			HSSRequestManager.getInstance().unregisterListener(this);
			notifyListeners(NETWORK_UNKNOWN);
			return;
		}
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// server responses must not pull in external entities
			try {
				// Turns off external entity loading; parsers that reject these features throw, and
				// the exception is ignored so parsing still goes ahead.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			SAXParser parser = factory.newSAXParser();
			IsAuthorizedNetworkHandler handler = new IsAuthorizedNetworkHandler();
			parser.parse(new ByteArrayInputStream(result), handler);
			
			// Null when the handler found no verdict in the reply; that case caches nothing and
			// reports NETWORK_UNKNOWN.
			Boolean isConfirmed = handler.isConfirmed();
			
			if (isConfirmed != null) {
				if (confirmingBearer == HSSConnectionManager.CODE_CONNECTION_WIFI) {
					// true is stored as NETWORK_CONFIRMED (0) and false as NETWORK_FORBIDDEN (2),
					// keyed by the BSSID recorded at request time.
					wifiApConfirmations.put(confirmingBssid, isConfirmed.booleanValue() ? NETWORK_CONFIRMED : NETWORK_FORBIDDEN);
				} else {
					networkConfirmations.put(confirmingBearer, isConfirmed.booleanValue() ? NETWORK_CONFIRMED : NETWORK_FORBIDDEN);
				}
				
				HSSRequestManager.getInstance().unregisterListener(this);
				pendingRequestId = -1;
				notifyListeners(isConfirmed.booleanValue() ? NETWORK_CONFIRMED : NETWORK_FORBIDDEN);
			} else {
				HSSRequestManager.getInstance().unregisterListener(this);
				pendingRequestId = -1;
				notifyListeners(NETWORK_UNKNOWN);
			}
		} catch (Exception e) {
			e.printStackTrace();
			pendingRequestId = -1;
			HSSRequestManager.getInstance().unregisterListener(this);
			notifyListeners(NETWORK_UNKNOWN);
		}
	}

	@Override
	public void onHSSRequestError(int requestID, HSSError error) {
		// Errors for other request ids are ignored; a matching error caches nothing, so a later
		// confirmCurrentNetwork can retry.
		if (pendingRequestId != requestID) return;
		
		pendingRequestId = -1;
		HSSRequestManager.getInstance().unregisterListener(this);
		notifyListeners(NETWORK_UNKNOWN);
	}
	
	public void registerListener(ConnectionManagerListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}
	
	public void unregisterListener(ConnectionManagerListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	
	/**
	 * Copies the set under its lock and calls listeners outside it, so a listener may register or
	 * unregister during the callback. Every listener receives the snapshot bearer and BSSID, not
	 * the live ones.
	 */
	private void notifyListeners(int status) {
		ArrayList<ConnectionManagerListener> listeners = null;
		
		synchronized (this.listeners) {
			listeners = new ArrayList<ConnectionManagerListener>(this.listeners);
		}
		
		for (ConnectionManagerListener l : listeners) {
			l.onNetworkConfirmationUpdate(confirmingBearer, confirmingBssid, status);
		}
	}
	
}
