/*
 * Queues application service requests, authenticates the device against the HSS service and sends
 * each request in turn through the shared RequestManager, passing results to registered listeners.
 * Control runs from addServiceRequest through a Handler message to launchRequestQueue, which
 * checks security, device id, update and nonce state before processNextServiceRequest salts,
 * encrypts, signs and submits the head of the queue. When no nonce is held, launchHSSRequest sends
 * a type-0 connect request whose reply supplies the CU host name. Only one request is in flight at
 * a time, tracked by pendingRequestId, whose high bits record the request kind. RequestManager
 * callbacks transform the reply, apply status headers, count errors and reschedule the queue,
 * while the host name and first-run flag persist through CryptoManager.
 */
package com.cytavex.hss;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import org.apache.http.Header;

import com.cytavex.hss.data.HSSRequest;
import com.cytavex.hss.data.HSSUpdate;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.listeners.HSSRequestListener2;
import com.cytavex.hss.utils.HSSUtils;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener2;
import com.cytavex.tools.security.CryptoManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.SAXParserFactory;

/**
 * Receives RequestManager state callbacks through the registration made in the constructor; each
 * callback compares the reported id with pendingRequestId to find its own request.
 */
public class HSSRequestManager implements IRequestStateChangeListener2 {

	protected static final String HEADER_STATUS = "X-Lgy-Hss-Status";
	protected static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	protected static final String HEADER_PASSWORD = "X-Lgy-Hss-Password";

	public static final String HEADER_SERVICE_ACTION = "X-Lgy-HSS-Service-Action";
	protected static final String HEADER_SIGNATURE = "X-Lgy-Hss-Signature";
	protected static final String HEADER_NONCE = "X-Lgy-Hss-Nonce";
	protected static final String HEADER_SERVICE_ID = "X-Lgy-Hss-Service-Id";
	protected static final String HEADER_LANG = "X-Lgy-Hss-Lang";
	protected static final String HEADER_INITIAL = "X-Lgy-Hss-Initial";
	protected static final String HEADER_AID = "X-Lgy-Hss-Aid";
	protected static final String HEADER_ROAMING = "X-Lgy-Hss-Roaming";
	protected static final String HEADER_ROM_ID = "X-Lgy-Hss-Rom-Id";
	protected static final String HEADER_ROM_HF = "X-Lgy-Hss-Rom-HF";
	protected static final String HEADER_APP_HF = "X-Lgy-Hss-App-HF";
	protected static final String HEADER_REQUEST_SIG = "X-Lgy-Hss-Request-Signature";
	protected static final String HEADER_VERSION = "X-Lgy-Hss-Version";
	
	protected static final String HEADER_SALT = "X-Lgy-Hss-Salt";
	protected static final String HEADER_DATE = "Date";
	protected static final String HEADER_REQUEST_NAME = "X-Lgy-Hss-Request";
	public static final String HEADER_I = "X-Lgy-Hss-I";
	
	/**
	 * Compared with the low 16 bits of the numeric status header in processResponseStatus; any
	 * other nonzero value becomes a generic error carrying that code.
	 */
	protected static final int STATUS_ERROR_UNKNOWN = 0x01;
	protected static final int STATUS_AUTHENTICATION_UNKNOWN = 0x02;
	protected static final int STATUS_AUTHENTICATION_FAILED = 0x03;
	protected static final int STATUS_IDENTIFICATION_UNKNOWN = 0x04;
	protected static final int STATUS_IDENTIFICATION_FAILED = 0x05;
	protected static final int STATUS_GEOLOC_ERROR = 0x06;
	protected static final int STATUS_REQ_SIGNATURE_ERROR = 0x07;
	protected static final int STATUS_APP_SIGNATURE_ERROR = 0x08;
	
	/**
	 * Source of the ids returned by addServiceRequest; the current value goes to the new request
	 * and is then incremented, so ids start at 0 and rise by one per call.
	 */
	private int requestCounter = 0;
	/**
	 * -1 means nothing is in flight. Otherwise the low 32 bits hold the RequestManager id and the
	 * high bits carry flags: bit 61 marks a connect request with its type in bits 32 to 39, bit 60
	 * a service request, and bit 59 a service request sent unencrypted.
	 */
	private long pendingRequestId = -1; 
	private LinkedBlockingQueue<PendingRequest> serviceRequestQueue = null;
	/**
	 * Maps each listener to itself, so the map acts as a set: registering the same listener twice
	 * leaves one entry.
	 */
	private HashMap<HSSRequestListener, HSSRequestListener> listeners = new HashMap<HSSRequestListener, HSSRequestListener>();
	private HashMap<HSSRequestListener2, HSSRequestListener2> listeners2 = new HashMap<HSSRequestListener2, HSSRequestListener2>();
	
	protected HSSAuthentManager mAuthentManager = null;
	private RequestManager requestManager = null;
	private XmlRequestBuilder securityChecker = null;

	private HSSAgent agent = null;
	
	/**
	 * Counts failures; once it reaches MAX_HSS_ERRORS, launchAuthenticationProcedure and
	 * processNextServiceRequest cancel the whole queue with lastError and reset it to 0. A
	 * geolocation or app-signature status sets it above the limit so the next launch cancels at
	 * once.
	 */
	private int hssErrorCount = 0;
	private PlayerErrorInfo lastError = null;
	
	private boolean updatePending = false;
	private boolean securityPending = false;
	private boolean activationPending = false;
	/**
	 * Sent as the initial flag in the connect body; cleared after the first connect reply that
	 * yields a host name, and persisted by savePreferences.
	 */
	private boolean firstTime = true; 
	
	private int launchAttempts = 0;
	
	private String mPendingHost = null;
	
	private List<Device> mDevices = null;
	
	protected HashMap<String, String> mCustoms = null;
	protected String mCUHostName = null;

	private HSSUpdate mUpdate = null;
	/**
	 * Timestamp refreshed by addCommonHeaders for every outgoing request; the same value salts the
	 * payload, the signature and the password, and the reply handlers use whatever value is
	 * current when the response arrives.
	 */
	private String mSalt = null;
	
	private SecurityManager securityManager = null;
	private HSSClockManager clockManager = HSSClockManager.getInstance();
	
	private HSSDefaultRequestSettings requestSettings = null;
	/**
	 * Counts the 500 ms retries made while the security manager is still initializing; compared
	 * against MAX_DELAY_LAUNCH in launchRequestQueue.
	 */
	private int securityWaitCount = 0;
	protected static HSSRequestManager sInstance;

	private boolean mEnabled = true;
	
	protected static final int MAX_HSS_ERRORS = 3;
	protected static final int MAX_DELAY_LAUNCH = 10; //in nb of retries

	public static final int MODE_ENCRYPT_ALL = 0;
	public static final int MODE_ENCRYPT_REQUEST = 1;
	public static final int MODE_ENCRYPT_NONE = 2;

	/**
	 * Bit 61 of pendingRequestId; set only for connect requests built by launchHSSRequest, and
	 * tested in both callbacks to choose the connect branch over the service branch.
	 */
	private static final long HSS_REQUEST_MASK = 0x2000000000000000L;
	//set on service requests sent without encryption
	private static final long ENCRYPTION_MASK = 0x0800000000000000L;
	
	private static final int MSG_TRY_AUTH = 229401;
	private static final int MSG_TRY_LAUNCH = 228400;
	
	protected static final String ENCODING_GZIP = "gzip;q=1.0, identity; q=0.5, *;q=0.2";
	
	private byte[] lastResponseBody = null;
	private int lastStatusCode = 0;
	private Map<String, String> lastHeaders = null;
	private Request lastRequest = null;
	private String lastUrl = null;

	
	/**
	 * Creates the singleton on the first call only; later calls keep the existing instance and its
	 * agent, and getInstance returns null until this has run.
	 */
	static void init(HSSAgent hssagent) {
		
		if (sInstance == null) {
			//create it
			sInstance = new HSSRequestManager(hssagent);
		}
	}
	
	static HSSRequestManager getInstance() {
		return sInstance;
	}
	
	/**
	 * The authent manager is assigned before loadPreferences runs, because loading may clear the
	 * nonce through it; registration with RequestManager happens here, so callbacks can arrive as
	 * soon as any request is submitted.
	 */
	protected HSSRequestManager(HSSAgent hssagent) {
		mAuthentManager = HSSAuthentManager.getInstance();
		securityManager = SecurityManager.getInstance();
		
		requestManager = RequestManager.getInstance();
		requestManager.registerStateChangeListener(this);
	
		securityChecker = new XmlRequestBuilder();
		serviceRequestQueue = new LinkedBlockingQueue<PendingRequest>();
		
		requestSettings = new HSSDefaultRequestSettings(hssagent.appContext, hssagent.getParams().certStoreResource);
		
		agent = hssagent;
		
		loadPreferences();
	}

	
		
	/**
	 * Posts MSG_TRY_LAUNCH to the handler, so launchRequestQueue runs later on the handler's
	 * thread rather than inside the caller's synchronized block.
	 */
	private void scheduleLaunch() {
		handler.sendEmptyMessage(MSG_TRY_LAUNCH);
	}
	
	/**
	 * Removing earlier MSG_TRY_LAUNCH messages first means repeated calls collapse into one launch
	 * attempt 500 ms after the latest call.
	 */
	private void scheduleLaunchDelayed() {
		
		handler.removeMessages(MSG_TRY_LAUNCH);
		handler.sendEmptyMessageDelayed(MSG_TRY_LAUNCH, 500);
	}
	
	/**
	 * Adds the common headers to the caller's map and returns that same map; only the type-0
	 * connect request also names itself in the request-name header. Because the common headers
	 * refresh mSalt, this must run before the body is encrypted and signed.
	 */
	protected synchronized HashMap<String, String> addHSSHeaders(HSSRequest req, HashMap<String, String> initial) throws DeviceIdUnavailableException {
		
		HashMap<String, String> headers = initial;
		
		addCommonHeaders(headers);
		
		//type 0 is the proxy (connect) request
		if (req.type == 0) {
			headers.put(HEADER_REQUEST_NAME, req.getName());
		}
		
		return headers;
	}
	
	/**
	 * Shared by connect and service requests. The device id lookup may throw
	 * DeviceIdUnavailableException, and since the salt is assigned last, mSalt then keeps its
	 * previous value.
	 */
	private void addCommonHeaders(HashMap<String, String> headers) throws DeviceIdUnavailableException {
		headers.put(HEADER_LANG, Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
		headers.put(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
		
		headers.put("X-Lgy-Hss-A", mAuthentManager.getDeviceId());
		headers.put(HEADER_AID, HSSAuthentManager.decryptHex(HSSAuthentManager.aid_crypted()));
		headers.put(HEADER_SERVICE_ID, HSSAgent.getHssServiceId());
		headers.put("X-Lgy-Hss-Sdk-Version", "4.9.30(e57e6fc)");
		
		mSalt = HSSAuthentManager.getTimestamp();
		
		headers.put(HEADER_SALT, mSalt);
	}

	/**
	 * Only the type-0 connect request has a body: newline-separated "Name: value" lines with the
	 * device id, the first-run flag, the user agent, version 4 and the SDK version. Any other type
	 * gets an empty array rather than null, so launchHSSRequest still marks it as having content.
	 */
	protected synchronized byte[] getContentForHSSRequest(HSSRequest req) throws DeviceIdUnavailableException {

		//add required device Id but also other available information
		if (req.type != 0) return "".getBytes();
		else {
			StringBuffer body = new StringBuffer();
			body.append("X-Lgy-Hss-Device-Id: " + mAuthentManager.getDeviceIdChecked()).append('\n');
			body.append(HEADER_INITIAL + ": " + firstTime).append('\n');
			body.append(HEADER_ROM_ID + ": " + mAuthentManager.getUserAgent()).append('\n');
			body.append(HEADER_VERSION + ": 4").append('\n');
			body.append("X-Lgy-Hss-Sdk-Version: 4.9.30(e57e6fc)");
			return body.toString().getBytes();			
		}
		
	}
	
	/**
	 * Connect requests go to the HSS base URL plus "/device"; other types get null.
	 */
	protected synchronized String getUrlForHSSRequest(HSSRequest req) {
		if (req.type != 0) return null;

		//if request is proxy request, then use proxy url
		return HSSAgent.getHssUrl() + "/device";
	}
	
	/**
	 * The common headers must come first because they set the fresh mSalt that buildSignature then
	 * uses for the password header.
	 */
	protected void addServiceHeaders(HashMap<String, String> headers) throws DeviceIdUnavailableException {
		addCommonHeaders(headers);
		headers.put(HEADER_PASSWORD, mAuthentManager.buildSignature(mSalt));
	}
	
	/**
	 * Returns null only when a nonce is held and a CU host name is known, meaning no connect is
	 * needed; otherwise returns a new type-0 connect request.
	 */
	protected HSSRequest getNextAuthentRequest() {
		
		//if valid nonce and CU host is set, do nothing.
		//get next HSSRequest required to authenticate
		if (mAuthentManager.hasNonce() && !TextUtils.isEmpty(mCUHostName)) {
			return null;
		}
		return new HSSRequest(0);
	}
	
	/**
	 * Sends one connect request unless something is already in flight. The body is encrypted with
	 * the fresh salt and hex-encoded, and the hex text is what gets signed. A missing device id
	 * cancels every queued service request.
	 */
	protected synchronized void launchHSSRequest(HSSRequest req) {
		//if pending request, do nothing
		if (hasPendingRequest()) return;

		HashMap<String, String> headers = new HashMap<String, String>();
		try {
			headers = addHSSHeaders(req, headers);
		} catch (DeviceIdUnavailableException e2) {
			HSSLog.e(HSSRequestManager.class.getSimpleName(), "device id unavailable");
			cancellRequestsWithError(false, new PlayerErrorInfo(7, 0, null));
			return;
		}
		try {	
			byte[] content = getContentForHSSRequest(req);
			String url = getUrlForHSSRequest(req);
			HSSLog.i(HSSRequestManager.class.getSimpleName(), "Sending request " + req.getName() + " to url " + url);
			HSSLog.i(HSSRequestManager.class.getSimpleName(), "content : ");
			if (content != null)
				HSSLog.i(HSSRequestManager.class.getSimpleName(), new String(content));
			//crypt request
			byte[] body = HSSUtils.getHexString(HSSAuthentManager.encryptPayload(content, mSalt)).getBytes();
			//set signature http header
			String sig = HSSAuthentManager.computeHash(mSalt, body);
			// computeHash runs over the hex-encoded bytes in body, not the plain content, and both
			// steps use the mSalt set by addHSSHeaders above.
			headers.put(HEADER_SIGNATURE, sig);
			
			HSSLog.i(HSSRequestManager.class.getSimpleName(), "headers are : ");
			for (String key : headers.keySet()) {
				HSSLog.i(HSSRequestManager.class.getSimpleName(), key + " : " + headers.get(key));
			}
			
			requestSettings.setKeepInMemory(true);
			
			//request id layout: HSS flag, request type in bits 32+, request manager id in the low bits
			long reqid = HSS_REQUEST_MASK;
			
			// Type 0 leaves bits 32 and up unchanged, so a connect request with RequestManager id
			// 5 ends up as 0x2000000000000005; the callbacks read the type back with mask 0xff <<
			// 32.
			reqid |= (long)req.type << 32;
			
			long newId = requestManager.addRequest(req.getName(), url, content == null ? 0 : 1, body, 0, requestSettings, true, headers);
			// Setting the id makes hasPendingRequest true, blocking further launches until a
			// callback resets it to -1.
			pendingRequestId = reqid | newId; 
			return;
		} catch (DeviceIdUnavailableException e1) {
			e1.printStackTrace();
			HSSLog.e(HSSRequestManager.class.getSimpleName(), "device id unavailable");
			cancellRequestsWithError(false, new PlayerErrorInfo(7, 0, null));
			return;
		}
		
	}

	/**
	 * Run from the handler: each failed check either reschedules or cancels the queue, and only
	 * when all pass does processNextServiceRequest send the head request.
	 */
	protected synchronized void launchRequestQueue() {
		//if there is a pending request do nothing
		if (hasPendingRequest()) return;
		
		//wait a limited number of times for the security manager
		if (securityManager.initializing) {
			// The post-increment lets counts 0 to 9 through, giving ten 500 ms retries, about 5 s,
			// before the eleventh attempt cancels the queue.
			if (securityWaitCount++ < MAX_DELAY_LAUNCH) {
				scheduleLaunchDelayed();
				return;
			} else {
				HSSLog.e(HSSRequestManager.class.getSimpleName(), "Security action pending");
				cancellRequestsWithError(false, new PlayerErrorInfo(2, 0, null));
				return;
			}
		} 
		
		if (!securityManager.ready) {
			HSSLog.e(HSSRequestManager.class.getSimpleName(), "Security manager not initialized");
			cancellRequestsWithError(false, new PlayerErrorInfo(2, 0, null));
			return;
		}
		
		// resolveDeviceId is started, but queued requests are cancelled right away rather than
		// waiting for its outcome.
		if (!mAuthentManager.isDeviceIdValid()) {
			HSSLog.e(HSSRequestManager.class.getSimpleName(), "no A available");
			
			HSSAuthentManager.getInstance().resolveDeviceId();
			
			cancellRequestsWithError(false, new PlayerErrorInfo(7, 0, null));
			return;
		}
				
		//if there is a pending update request do nothing and wait
		if (mUpdate != null && mUpdate.getStatusCode() == 1) {
			HSSLog.e(HSSRequestManager.class.getSimpleName(), "update pending");
			if (serviceRequestQueue.size() > 0) {
				cancellRequestsWithError(false, new PlayerErrorInfo(1, 0, null));
			}
			
			return;
		}
		
		// Returns false both when a connect has been started and when nothing is queued, so the
		// service request waits for the next MSG_TRY_LAUNCH after the connect completes.
		if (!ensureAuthenticated()) return;
		
		processNextServiceRequest();
	}

	/**
	 * Returns true only if a nonce is already held. Without one, a connect is attempted only when
	 * service requests are queued, so an empty queue never triggers authentication.
	 */
	protected synchronized boolean ensureAuthenticated() {
		
		//if a nonce is available may proceed, otherwise try to get one
		if (mAuthentManager.hasNonce()) {
			return true;
		} else {
			//try to get the nonce
			if (hasQueuedRequests()) {
				launchAuthenticationProcedure();
			} 
			return false;
		} 		
	}

	private synchronized boolean hasPendingRequest() {
		return (pendingRequestId != -1);
	}
	
	private synchronized boolean hasQueuedRequests() {
		return !serviceRequestQueue.isEmpty();
	}
	
	/**
	 * Also run from MSG_TRY_AUTH after a failed connect. It returns quietly without a device id,
	 * cancels the queue after MAX_HSS_ERRORS failures, and otherwise either sends a connect or,
	 * when nonce and host are already known, goes straight to the queue.
	 */
	protected synchronized void launchAuthenticationProcedure() {
		//if pending request, wait for it to finish
		if (hasPendingRequest()) return;
		
		//if no device id available don't even try
		if (!mAuthentManager.isDeviceIdValid()) {
			return;
		}

		//check if too many errors, if so, cancel the queued requests
		if (hssErrorCount >= MAX_HSS_ERRORS) {
			// Clearing the nonce before cancelling forces a fresh connect for the next request
			// added after the count is reset.
			mAuthentManager.clearNonce();
			cancellRequestsWithError(false, lastError);
			resetHSSErrorCount();
			return;
		}
		
		//if nonce and cu name are both set, launch queuing process
		//else start auth request process, request is proxy request
		HSSRequest req = getNextAuthentRequest();
		if (req == null) launchRequestQueue();
		else launchHSSRequest(req);
	}
	
	/**
	 * Queues the request and posts a launch; the returned id is the counter value before
	 * incrementing, e.g. 0 for the first call and 1 for the second. The queue was created without
	 * a capacity, so put does not wait. The error count is reset only when nothing is in flight,
	 * so an ongoing retry sequence keeps its count.
	 */
	public synchronized int addServiceRequest(String url, String method, byte[] content, HashMap<String, String> params, HashMap<String,String> headers, String tag, int mode) {
		PendingRequest req = new PendingRequest(requestCounter, url, method, content, headers, tag, params, mode);
	
		try {
			serviceRequestQueue.put(req);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//clear hss error count for request on priority
		if (!hasPendingRequest()) resetHSSErrorCount();
		
		scheduleLaunch();
		
		return requestCounter++;
	}
	
	/**
	 * Defaults the mode to MODE_ENCRYPT_ALL.
	 */
	public synchronized int addServiceRequest(String url, String method, byte[] content, HashMap<String, String> params, HashMap<String,String> headers, String tag) {
		return addServiceRequest(url, method, content, params, headers, tag, MODE_ENCRYPT_ALL);
	}
	
	/**
	 * Passes null for both the headers and tag arguments and uses MODE_ENCRYPT_ALL.
	 */
	public synchronized int addServiceRequest(String url, String method, byte[] content, HashMap<String, String> params) {
		return addServiceRequest(url, method, content, params, null, null);
	}
	
	/**
	 * Builds and submits the request at the head of the queue without removing it; it is polled
	 * only on success in onRequestComplete or dropped by cancellRequestsWithError, so a failed
	 * request is resent on the next launch.
	 */
	protected synchronized void processNextServiceRequest() {
		//if pending request do nothing and wait for completion
		if (hasPendingRequest()) return;
		
		//if no pending request to be processed do nothing
		if (serviceRequestQueue.isEmpty()) {
			return;
		}

		
		PendingRequest req = serviceRequestQueue.peek();
		
		String url = req.service;
		String tmp;
		byte[] body = null;
		
		if (mCUHostName == null) {
			url = null;
		} else if (url == null || !url.startsWith("http")){
			//relative path: prepend the CU host and the https scheme
			if (mCUHostName.endsWith("/")) tmp = "%s%s";
			else tmp = "%s/%s";
			
			url = String.format("https://" + tmp, mCUHostName, TextUtils.isEmpty(url) ? "device" : url);
			
		}
		
		//if missing host, use an empty url
		if (url == null) {
			url = "";
		}
		
		// This check precedes header building, so an exhausted error count cancels the queue
		// before a new salt is drawn.
		if (hssErrorCount >= MAX_HSS_ERRORS) {
			HSSLog.e(HSSRequestManager.class.getSimpleName(), "too many HSS errors");
			cancellRequestsWithError(false, lastError);
			resetHSSErrorCount();
			return;
		}
		
		//set headers 
		HashMap<String, String> headers = new HashMap<String, String>();
		try {
			// Draws a fresh salt and password header; a missing device id cancels the whole queue.
			addServiceHeaders(headers);
		} catch (DeviceIdUnavailableException e1) {
			cancellRequestsWithError(false, new PlayerErrorInfo(7, 0, null)); 
			return;
		}
		
		// The request's params map supplies extra HTTP headers and can overwrite the common ones
		// set above, such as the salt header.
		if (req.params != null) headers.putAll(req.params);
	
		// Untagged requests are kept in memory and submitted under their path; tagged ones are not
		// kept and are submitted under their tag.
		if (req.tag == null) requestSettings.setKeepInMemory(true);
		else requestSettings.setKeepInMemory(false);
		HSSLog.i(HSSRequestManager.class.getSimpleName(), "Sending request " + req.path + " to url " + url);
		HSSLog.i(HSSRequestManager.class.getSimpleName(), "content : ");
		if (req.body != null)
			HSSLog.i(HSSRequestManager.class.getSimpleName(), new String(req.body));
		
		//crypt params
		String signedParams = "";
		// The request's headers map becomes the query string: keys and values are URL-encoded and
		// joined with "&", e.g. a=1 and b=2 give "a=1&b=2" in the map's iteration order; a pair
		// with a null value is not written.
		if (req.headers != null) {
			//build param string
			StringBuilder getParams = new StringBuilder();
			for (String key : req.headers.keySet()) {
				if (getParams.length() > 0) getParams.append("&");
				//skip null values
				String value = req.headers.get(key);
				if (value != null) getParams.append(String.format("%s=%s", URLEncoder.encode(key), URLEncoder.encode(value)));
			}
			//crypt param string
			if (req.flags != MODE_ENCRYPT_NONE) {
				byte[] cryptedParams = HSSAuthentManager.encryptPayload(getParams.toString().getBytes(), mSalt);
				HSSLog.i(HSSRequestManager.class.getSimpleName(), "added get params : " + getParams.toString());
				signedParams = HSSUtils.getHexString(cryptedParams);
				url += "?" + signedParams;
			} else {
				url += "?" + getParams.toString();
			}
			
			HSSLog.i(HSSRequestManager.class.getSimpleName(), "url will be : " + url);
		} 
		
		//crypt body
		if (req.flags != MODE_ENCRYPT_NONE && req.body != null) {
			// The signature input is the hex query token followed by the hex body, e.g. token "AB"
			// and body "CD" are hashed as "ABCD".
			body = HSSUtils.getHexString(HSSAuthentManager.encryptPayload(req.body, mSalt)).getBytes();
			
			//signature covers the crypted params followed by the crypted body
			ByteArrayOutputStream sig = new ByteArrayOutputStream(signedParams.length() + body.length);
			try {
				sig.write(signedParams.getBytes());
				sig.write(body);
			} catch (IOException e) {
				e.printStackTrace();
			}
			headers.put(HEADER_SIGNATURE, HSSAuthentManager.computeHash(mSalt, sig.toByteArray()));
		} else {
			// Without a body only the query token is signed, an empty string when there are no
			// query parameters; unencrypted requests carry no signature header at all.
			if (req.flags != MODE_ENCRYPT_NONE) {
				headers.put(HEADER_SIGNATURE, HSSAuthentManager.computeHash(mSalt, signedParams.getBytes()));
			}
		}
		 
		
		HSSLog.i(HSSRequestManager.class.getSimpleName(), "headers are : ");
		for (String key : headers.keySet()) {
			HSSLog.i(HSSRequestManager.class.getSimpleName(), key + " : " + (HEADER_PASSWORD.equals(key) ? "***" : headers.get(key)));
		}
		//add request in request manager
	
		long reqid = (req.flags == MODE_ENCRYPT_NONE ? (long)1 << 59 : 0);

		//service request flag
		reqid |= 0x1000000000000000L;
		
		// The body sent is the hex-encoded ciphertext when encrypting, otherwise the raw body; the
		// third argument is 1 only when the request has a body.
		long newId = requestManager.addRequest(req.tag == null ? req.path : req.tag, url, req.body == null ? 0 : 1, req.flags != MODE_ENCRYPT_NONE ? body : req.body, 0, requestSettings, true, headers);
		
		// Bit 60 marks a service request and bit 59 is added only for MODE_ENCRYPT_NONE, so an
		// unencrypted request with RequestManager id 7 becomes 0x1800000000000007 and
		// onRequestComplete skips the response transform for it.
		pendingRequestId = reqid | newId;		
	}

	
	/**
	 * With first set, only the head request is removed and reported; otherwise every queued
	 * request is reported to every listener and the queue is then cleared. Listeners are copied
	 * into lists first, so a listener that registers or unregisters during its callback does not
	 * disturb the iteration. Response details come from the last* fields left by the latest
	 * callback.
	 */
	protected void cancellRequestsWithError(boolean first, PlayerErrorInfo error) {
		
		if (first) {
			PendingRequest pr = serviceRequestQueue.poll();
			if (pr != null) {
				for (HSSRequestListener listener : new ArrayList<HSSRequestListener>(listeners.values())) {
					listener.onHSSRequestError(pr.method, PlayerErrorInfo.toHssError(error));
				}
				
				for (HSSRequestListener2 listener : new ArrayList<HSSRequestListener2>(listeners2.values())) {
					listener.onHSSRequestError(pr.method, PlayerErrorInfo.toHssError(error), lastResponseBody, lastUrl, lastStatusCode, lastHeaders, lastRequest);
				}
			}
		} else {
			ArrayList<HSSRequestListener> tmplisteners = new ArrayList<HSSRequestListener>(listeners.values());
			ArrayList<HSSRequestListener2> tmplisteners2 = new ArrayList<HSSRequestListener2>(listeners2.values());
			for (PendingRequest r : serviceRequestQueue) {
				for (HSSRequestListener listener : tmplisteners) {
					listener.onHSSRequestError(r.method, PlayerErrorInfo.toHssError(error));
				}
				for (HSSRequestListener2 listener : tmplisteners2) {
					listener.onHSSRequestError(r.method, PlayerErrorInfo.toHssError(error), lastResponseBody, lastUrl, lastStatusCode, lastHeaders, lastRequest);
				}
			}
			serviceRequestQueue.clear();
		}
	}
	
	/**
	 * Restores the CU host name, custom values and first-run flag written by savePreferences. The
	 * stream is read in the order it was written, and fields added in later format versions are
	 * read only when the stored version has them. Any failure is logged, and fields not yet read
	 * keep their current values.
	 */
	protected void loadPreferences() {
		CryptoManager crypto = CryptoManager.getInstance();
		if (crypto == null) return;
		
		try {
			// An exception from the existence check is only logged, and loading is still
			// attempted.
			if (!crypto.hasEncryptedFile("hssReqManData")) return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Tries loading with the flag false, then true; if both return null an event is
			// reported and the null data makes the stream constructor throw, which the outer catch
			// logs.
			byte[] data = crypto.loadFile("hssReqManData", false);
			if (data == null) {
				data = crypto.loadFile("hssReqManData", true);
				if (data == null && SecurityManager.getInstance() != null) SecurityManager.getInstance().reportEvent(3, "HSSRequestManager could not load its preferences");
			} 
			
			
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			ObjectInputStream oin = new ObjectInputStream(in);
			int version = oin.readInt();
			
			// Version 4 adds host name, customs and first-run flag; failures on customs and the
			// flag are tolerated one by one, but a failed host read aborts the rest of loading.
			if (version >= 4) {
				
				mCUHostName = (String)oin.readObject();
				HSSLog.d(HSSRequestManager.class.getSimpleName(), "loaded cu name");
				
				try {
					mCustoms = (HashMap<String, String>)oin.readObject();
				} catch (Exception e) {
					HSSLog.e(HSSRequestManager.class.getSimpleName(), "could not load customs");
				}
				
				try {
					firstTime = oin.readBoolean();
				} catch (Exception e) {
					HSSLog.e(HSSRequestManager.class.getSimpleName(), "could not load first time");
				}
			}
			
			// Version 5 also stores the HSS URL in use at save time; if it differs from the
			// current one, ignoring case, the host name and nonce are dropped so a new connect
			// happens. Older formats always force a new connect.
			if (version >= 5) {
				
				String oldHssUrl = null;
				try {
					oldHssUrl = (String)oin.readObject();
				} catch (Exception e) {
					HSSLog.e(HSSRequestManager.class.getSimpleName(), "could not load old hss url");
				}

				if (oldHssUrl == null || !oldHssUrl.equalsIgnoreCase(HSSAgent.getHssUrl())) {
					HSSLog.d(HSSRequestManager.class.getSimpleName(), "new HSS url, will need to do connect again");
					mCUHostName = null;
					mAuthentManager.clearNonce();
				}

			} else {
				HSSLog.d(HSSRequestManager.class.getSimpleName(), "old version, will need to do connect again");
				mCUHostName = null;
				mAuthentManager.clearNonce();
			}
						
			oin.close();
		} catch (Exception e) {
			HSSLog.e(HSSRequestManager.class.getSimpleName(), "error loading preferences");
		}
	}
	

	/**
	 * Applies nonce, status, secure date and install id from the response headers in order. With
	 * no parseable status header the result is a type 8 error, which onRequestComplete accepts as
	 * success for service requests. A non-numeric status value throws inside the loop, so headers
	 * after it are skipped and the same type 8 error is returned.
	 */
	protected PlayerErrorInfo processHeaders(Header[] headers, byte[] body) {
		//get nonce, status, date and install id from the response headers
		boolean statusExtracted = false;
		PlayerErrorInfo error = null;
		
		if (headers != null) {
        	try {
	        	for (Header header : headers) {
	        		if (header.getName().equalsIgnoreCase(HEADER_NONCE)) {
						mAuthentManager.setNonce(header.getValue());
	        		} else if (header.getName().equalsIgnoreCase(HEADER_STATUS)) {
	        			//check for status code
	        			long status = Long.valueOf(header.getValue());
	        			// Long.valueOf parses decimal text, so the flag bits arrive as a decimal
	        			// number, e.g. "2147483648" is 0x80000000 with bit 31 set.
	        			error = processResponseStatus(status);
	        			statusExtracted = true;
	        		} else if (header.getName().equalsIgnoreCase(HEADER_DATE)) {
	        			clockManager.setSecureDate(header.getValue());
	        		} else if (header.getName().equalsIgnoreCase(HEADER_I)) {
	        			mAuthentManager.setInstallId(header.getValue());
	        		}
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }	        	
		
		if (!statusExtracted) return new PlayerErrorInfo(8, -1, "No response status");
		
		return error;
	}
	
	/**
	 * Reads the status as bit flags plus a 16-bit code. Bit 31 marks a fatal reply: the queue is
	 * cancelled and bit 30 or 29 picks update or security follow-up, else the low 16 bits become
	 * the error code. Without bit 31, bits 30, 29 and 28 schedule update, security and activation
	 * requests, and the low code is then mapped.
	 */
	protected PlayerErrorInfo processResponseStatus(long status) {
    	PlayerErrorInfo error = null;
		
		// Example: 0xC0000000 has bits 31 and 30 set, so the queue fails with the update error and
		// an update launch is posted; 0xA0000000 takes the security branch instead.
		if ((status >>> 31 & 1) == 1) {
			
			if ((status >>> 30 & 1) == 1) {
				error = new PlayerErrorInfo(1, 0, null);
				cancellRequestsWithError(false, error);
				scheduleUpdateRequest();
			} else if ((status >>> 29 & 1) == 1) {
				error = new PlayerErrorInfo(2, 0, null);
				cancellRequestsWithError(false, error);
				scheduleSecurityRequest();
			} else {
				error = new PlayerErrorInfo(4, (int)(status & 0x0000ffff), null);
				cancellRequestsWithError(false, error);
			}
			
			return error;
		} 
		
		if ((status >>> 30 & 1) == 1) {
			scheduleUpdateRequest();
		}
		
		//process security request if needed
		if ((status >>> 29 & 1) == 1) {
			scheduleSecurityRequest();
		}
		
		// The activation error can be replaced by a later code: 0x10000004 ends with the
		// identification error, while 0x10000002 clears the nonce and keeps the activation error.
		if ((status >>> 28 & 1) == 1) {
			scheduleActivationRequest();
			error = new PlayerErrorInfo(5, 0, "activation required");
		}
		
		//get response status
		int responseStatus = (int)(status & 0x0000ffff);
		// Authentication codes clear the nonce so the next launch reconnects, and with no other
		// error set they then fall through to the generic error below with their code.
		switch (responseStatus) {
		
		case STATUS_AUTHENTICATION_UNKNOWN:
			mAuthentManager.clearNonce();
			break;
			
		case STATUS_AUTHENTICATION_FAILED:
			mAuthentManager.clearNonce();
			break;
			
		case STATUS_IDENTIFICATION_UNKNOWN:
			error = new PlayerErrorInfo(12, 0, null);
			break;
			
		case STATUS_IDENTIFICATION_FAILED:
			error = new PlayerErrorInfo(12, 1, null);
			break;
			
		case STATUS_GEOLOC_ERROR:
			error = new PlayerErrorInfo(3, 0, null);
			// Pushing the count past MAX_HSS_ERRORS makes the next launch cancel all queued
			// requests instead of sending.
			hssErrorCount = MAX_HSS_ERRORS + 1; //do not try any request anymore
			break;
						
		case STATUS_REQ_SIGNATURE_ERROR:
			error = new PlayerErrorInfo(10, 0, null);
			break;
			
		case STATUS_APP_SIGNATURE_ERROR:
			error = new PlayerErrorInfo(11, 0, null);
			hssErrorCount = MAX_HSS_ERRORS + 1; //do not try any request anymore
			securityManager.reportEvent(12, "Server refused the app");
			break;
			
		}
		
		// Covers codes without a case, e.g. 0x000A becomes a type 4 error with code 10, and also
		// the authentication codes above.
		if (responseStatus != 0x0000 && error == null) {
			//other HSS errors
			error = new PlayerErrorInfo(4, responseStatus, null);
		}
		
		return error;
		
	}
	
	
	/**
	 * For a type-0 reply the body must contain a Hostname line; on success the first-run flag is
	 * cleared and preferences saved so the host survives restarts. An exception drops the host and
	 * nonce for connect replies so the next attempt starts over.
	 */
	protected PlayerErrorInfo processHSSRequest(HSSRequest req , byte[] content, Header[] headers, Request request) {
		
		PlayerErrorInfo error = null;
		SAXParserFactory.newInstance();
		try {
			
			if (req.type == 0) {
	
				//parse response
				if (!extractHostname(content)) {
					return new PlayerErrorInfo(4, 0, "No Hostname received from proxy");
				}
				if (firstTime) firstTime = false;
				
				savePreferences();
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			error = new PlayerErrorInfo(6, 0, e.getMessage());
			
			if (req.type == 0) {
				mCUHostName = null;
				mAuthentManager.clearNonce();
			}
			
		}
		
		return error;
	}	
	
	protected void increaseHSSErrorCount() {
		hssErrorCount++;
	}
	
	protected void resetHSSErrorCount() {
		hssErrorCount = 0;
	}

	
	
	protected void scheduleSecurityRequest() {
		securityPending = true;
	}

	
	protected void scheduleUpdateRequest() {
		updatePending = true;
		scheduleLaunch();
	}

	protected void scheduleActivationRequest() {
		activationPending = true;
	}

	/**
	 * Writes format version 5 in the exact order loadPreferences reads: host name, an empty string
	 * when unset; customs, a placeholder map when unset; the first-run flag; then the current HSS
	 * URL.
	 */
	protected void savePreferences() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		try {
			
			//custom headers are mandatory,
			//if null at this point
			//just put empty data
			HashMap<String,String> defVal = new HashMap<String, String>();
			defVal.put("empty", "empty");
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			oout.writeInt(5); //version
			oout.writeObject(mCUHostName == null ? new String() : mCUHostName);
			oout.writeObject(mCustoms == null || defVal.size() == 0 ? defVal : mCustoms);
			oout.writeBoolean(firstTime);
			//save hss url
			oout.writeObject(HSSAgent.getHssUrl() != null ? HSSAgent.getHssUrl() : "");
			oout.flush();
			
			CryptoManager.getInstance().saveFile(bout.toByteArray(), "hssReqManData");
			
			oout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that created this manager; MSG_TRY_AUTH and MSG_TRY_LAUNCH are the only codes acted on.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TRY_AUTH:
				launchAuthenticationProcedure();
				break;
			
			case MSG_TRY_LAUNCH:
				launchRequestQueue();
				break;
			
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Registering a listener already present only replaces its own entry.
	 */
	public void registerListener(HSSRequestListener listener) {
		this.listeners.put(listener, listener);
	}
	
	public void unregisterListener(HSSRequestListener listener) {
		this.listeners.remove(listener);
	}
	
	
	public void registerListener(HSSRequestListener2 listener) {
		this.listeners2.put(listener, listener);
	}
	
	public void unregisterListener(HSSRequestListener2 listener) {
		this.listeners2.remove(listener);
	}
	
	/**
	 * Records the response details before checking the id, so the last* fields reflect any failed
	 * request reported here, even one this manager did not send; lastError is then set only for
	 * the in-flight request.
	 */
	@Override
	public void onRequestError(int requestId, RequestErrors error, String message, byte[] content, Header[] headers, Request request) {
		this.lastResponseBody = content;
		this.lastHeaders = headersToMap(headers);
		this.lastRequest = request;
		this.lastUrl = request.getUrl();
		this.lastError = null;
		this.lastStatusCode = request.getStatusCode();
		
		
		// Only the low 32 bits are compared, because those hold the RequestManager id and the high
		// bits carry this class's flags.
		if ((pendingRequestId & 0xffffffffL) != requestId)  return;
		
		HSSLog.w(HSSRequestManager.class.getSimpleName(),"new hss request received, but in error :\n");

		if (content != null) {
			// The body is hex-decoded and passed through encryptPayload with the current salt;
			// when that returns null the raw body stays in lastResponseBody.
			content = HSSAuthentManager.encryptPayload(HSSUtils.parseHexString(new String(content)), mSalt);
			if (content != null) {
				
				try {
					HSSLog.d(HSSRequestManager.class.getSimpleName(), "" + new String(content));
					this.lastResponseBody = content;
				} catch (Exception e) { }
				
			}
		}
        
        if (headers != null) {
        	HSSLog.i(HSSRequestManager.class.getSimpleName(), "headers for this request were :");
        	for (Header header : headers) {
        		HSSLog.i(HSSRequestManager.class.getSimpleName(), "nname : " + header.getName() + " : " + header.getValue());
        	}
        	
        	// Status flags are applied even on failure, so a fatal status can still cancel the
        	// queue or clear the nonce; the returned error is not used here.
        	processHeaders(headers, content);
        }
		
    	// A failed connect counts as an error and posts MSG_TRY_AUTH, so authentication retries
    	// until the count reaches MAX_HSS_ERRORS; lastError carries the RequestErrors ordinal.
    	if ((pendingRequestId & HSS_REQUEST_MASK) == HSS_REQUEST_MASK) {
    		//hss request
        	HSSLog.i(HSSRequestManager.class.getSimpleName(), "this was a HSS request - error");
        	int flags = (int)((pendingRequestId & 0x0000ff00000000L) >>> 32);
        	HSSRequest req = new HSSRequest(flags);
        	
        	increaseHSSErrorCount();
        	
        	lastError = new PlayerErrorInfo(0, error.ordinal(), message);
        	pendingRequestId = -1;
        	
        	handler.sendEmptyMessage(MSG_TRY_AUTH);
    	} else {
    		serviceRequestQueue.peek();
    		
    		pendingRequestId = -1;
    		
    		HSSLog.i(HSSRequestManager.class.getSimpleName(), "this was a service request in error");
    		
    		//process content for potential new hostname
    		if (content != null) {
    			// A failed service request whose body still names a host switches to that host and
    			// keeps the nonce; otherwise host and nonce are cleared, so the next launch
    			// reconnects before resending the head request, which is still queued.
    			if (!extractHostname(content)) {
    				mCUHostName = null;
    				mAuthentManager.clearNonce();
    			}
    		} else {
    			//if no content, just restart auth
    			mCUHostName = null;
    			mAuthentManager.clearNonce();
    		}
    		
    		lastError = new PlayerErrorInfo(0, error.ordinal(), message);
    		
    		increaseHSSErrorCount();
    		
    		scheduleLaunch();
    	}
	}

	@Override
	public void onRequestStarted(int requestId, String tag) {
	}

	@Override
	public void onRequestComplete(int requestId, byte[] content, String tag,
			Header[] headers, Request request) {
		// Ignores completions for any request but the one in flight; unlike onRequestError, the
		// last* fields are left untouched for them.
		if ((pendingRequestId & 0xffffffffL) != requestId) return;

		HSSLog.d(HSSRequestManager.class.getSimpleName(), "new hss request received with content :\n");
        this.lastResponseBody = content;
		this.lastHeaders = headersToMap(headers);
		this.lastRequest = request;
		this.lastUrl = request.getUrl();
		this.lastError = null;
		// The status code is recorded as 200 for every completion handled here.
		this.lastStatusCode = 200;
        
        //decrypt content if the request was crypted
        if (content != null && (pendingRequestId & ENCRYPTION_MASK) == 0) {
        	// Connect requests never carry bit 59, so their replies always go through this
        	// transform; only unencrypted service requests skip it.
        	content = HSSAuthentManager.encryptPayload(HSSUtils.parseHexString(new String(content)), mSalt);
        	if (content != null) {
				try {
					HSSLog.d(HSSRequestManager.class.getSimpleName(), "" + new String(content));
				} catch (Exception e) { }
				
			}
        	this.lastResponseBody = content;
        }
        
        if (headers != null) {
        	HSSLog.i(HSSRequestManager.class.getSimpleName(), "headers for this request were :");
        	for (Header header : headers) {
        		HSSLog.i(HSSRequestManager.class.getSimpleName(), "nname : " + header.getName() + " : " + header.getValue());
        	}
        }
        
        // Header processing runs for both kinds; for connect replies its error takes priority over
        // processHSSRequest.
        PlayerErrorInfo error = processHeaders(headers, content);

    	if ((pendingRequestId & HSS_REQUEST_MASK) == HSS_REQUEST_MASK) {
    		//hss request
        	HSSLog.i(HSSRequestManager.class.getSimpleName(), "this was a HSS request");

        	int flags = (int)((pendingRequestId & 0x0000ff00000000L) >>> 32);
        	HSSRequest req = new HSSRequest(flags);
        	
        	// The host name is parsed only when the headers reported no error, and an error from
        	// either step increments the count before the next launch is posted.
        	if (error == null) {
        		error = processHSSRequest(req, content, headers, request);
        	}
        	
        	if (error != null) {
        		lastError = error;
        		increaseHSSErrorCount();
        	}
        	
        	//reset pending request
        	pendingRequestId = -1;
        	
        	scheduleLaunch();
    	} else {
    		//client request
    		HSSLog.i(HSSRequestManager.class.getSimpleName(), "this was a service request");
    		
    		// With an update pending the head request is not completed; it stays queued and a
    		// launch is retried after 500 ms.
    		if (updatePending && mUpdate == null) {
    			pendingRequestId = -1;
    			HSSLog.i(HSSRequestManager.class.getSimpleName(), "should send update, try again");
    			scheduleLaunchDelayed();
    			return;
    		}
    		
    		ArrayList<HSSRequestListener> tmplisteners = new ArrayList<HSSRequestListener>(listeners.values());
    		ArrayList<HSSRequestListener2> tmplisteners2 = new ArrayList<HSSRequestListener2>(listeners2.values());
    		
    		// The type 8 missing-status error counts as success here, so a reply without a status
    		// header still completes the request and resets the error count.
    		if (error == null || error.type == 8) {
    			HSSLog.i(HSSRequestManager.class.getSimpleName(), "service request succeeded");
        		//pop processed element from queue
        		resetHSSErrorCount();
        		// Only now is the head request removed; listener exceptions are swallowed so one
        		// failing listener does not stop the others.
        		PendingRequest req = serviceRequestQueue.poll();
    			
        		if (req == null) return;

    			for (HSSRequestListener listener : tmplisteners) {
    				try { listener.onHSSRequestComplete(req.method, content, req.tag); } catch(Exception e) {}
    			}

    			for (HSSRequestListener2 listener : tmplisteners2) {
    				try { listener.onHSSRequestComplete(req.method, content, req.tag, lastUrl, lastHeaders, lastRequest); } catch(Exception e) {}
    			}
        		
    		} else {
            	HSSLog.i(HSSRequestManager.class.getSimpleName(), "service request failed: " + error);
    			
            	// The request stays at the head and is resent on the next launch until the count
            	// reaches MAX_HSS_ERRORS, when the queue is cancelled with this error.
            	lastError = error;
    			increaseHSSErrorCount();
    		}
    		
    		pendingRequestId = -1;

    		scheduleLaunch();
    	}
    
	}

	/**
	 * Scans "Key: value" lines up to the first empty line or end of data; the value starts two
	 * characters after the colon, so "Hostname: abc" yields "abc". Lines without a colon, or with
	 * nothing after the colon and space, are skipped. The key match ignores case, the first match
	 * sets mCUHostName and returns true, and any read failure returns false.
	 */
	private boolean extractHostname(byte[] content) {
		BufferedReader reader = null;
		String line;
		int sep;
		try {
			reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content)));
			
			while (true) {
				line = reader.readLine();
				if (TextUtils.isEmpty(line)) break;
				
				sep = line.indexOf(':');
				if (sep < 0 || sep + 2 >= line.length()) continue;
				
				String key = line.substring(0, sep);
				String value = line.substring(sep + 2);
				
				if (key.equalsIgnoreCase("Hostname")) {
					if (value != null && value.length() > 0) {
						mCUHostName = value;
						StringBuilder record = new StringBuilder();
						record.append("Found hostname : ").append(mCUHostName);
						return true;
					}
				}
				
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Flattens headers into a map; for repeated names the last value wins, and null input gives an
	 * empty map.
	 */
	private static HashMap<String, String> headersToMap(Header[] headers) {
        HashMap<String, String> m = new HashMap<>();
        if (headers != null) {
            for (Header header : headers) {
                m.put(header.getName(), header.getValue());
            }
        }
        return m;
    }

	/**
	 * Empties the cookie store held by the request settings and then persists that empty state.
	 */
	public void clearCookies() {
		requestSettings.getCookieStore().clear();
		requestSettings.saveCookies();
	}
	
}
