package com.cytavex.hss;

import android.text.TextUtils;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Movie;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.listeners.HSSRequestListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is used for getting HSS tokens, activating/deactivating the device
 * for authorized rights, catalog informations and data synchronization
 */
public class HSSServiceManager {

	/**
	 * Response code: the device needs a right to access the service
	 */
	public static final int CODE_DEVICE_NEED_RIGHT_ACCESS_SERVICE = 110;
	/**
	 * Response code: the device needs a right for the live stream
	 */
	public static final int CODE_DEVICE_NEED_RIGHT_LIVE_STREAM = 111;

	/**
	 * Response code: geoblocked
	 */
	public static final int CODE_GEOBLOCKED = 9;

	/**
	 * Response code: success
	 */
	public static final int CODE_SUCCESS = 0;

	
	public static final String DEVICE_TYPE_CONSOLE = "CONSOLE";
	public static final String DEVICE_TYPE_CONNECTED_TV = "CONNECTED_TV";
	public static final String DEVICE_TYPE_PHONE_TAB = "PHONE_TAB";
	
	/**
	 * Null until HSSRequestManager.getInstance() returns an instance.
	 */
	private HSSRequestManager requestManager = null;
	private static HSSServiceManager sharedInstance = null;
	// mapping of requests IDs and ContentID
	private HashMap<Integer, String> pendingTokenRequests = new HashMap<Integer, String>();

	// mapping of request Ids and timestamps
	private HashMap<Integer, Long> heartBeatTimes = new HashMap<Integer, Long>();
	
	// mapping of request Ids and data list calls
	private HashMap<Integer, Object[]> pendingDataListRequests = new HashMap<Integer, Object[]>();

	// mapping of request Ids and data append calls
	private HashMap<Integer, String> pendingDataAppendRequests = new HashMap<Integer, String>();

	// mapping of request Ids and data read calls
	private HashMap<Integer, String> pendingDataReadRequests = new HashMap<Integer, String>();

	// mapping of request Ids and data write calls
	private HashMap<Integer, String> pendingDataWriteRequests = new HashMap<Integer, String>();

	// mapping of request Ids and data unlink calls
	private HashMap<Integer, String> pendingDataUnlinkRequests = new HashMap<Integer, String>();

	/**
	 * The map is used as a set of listeners. Registering the same listener twice keeps one entry,
	 * so it is notified once.
	 */
	private HashMap<HSSServiceListener, HSSServiceListener> serviceListeners = new HashMap<HSSServiceListener, HSSServiceListener>();
	private HashMap<HSSServiceDataListener, HSSServiceDataListener> dataListeners = new HashMap<HSSServiceDataListener, HSSServiceDataListener>();
	private ServiceRequestCallback requestListener = new ServiceRequestCallback();
	
	/**
	 * -1 means no request of this kind is running; any value of 0 or more blocks a new one.
	 */
	private int registerDeviceRequestId = -1;
	private int catalogRequestId = -1;
	private int activateDeviceRequestId = -1;
	private String activateRight = null;
	private int deactivateDeviceRequestId = -1;
	private String deactivateRight = null;
	private int deactivateAndActivateRequestId = -1;
	private String deactivateAndActivateRight = null;
	
	/**
	 * Get the HSSServiceManager shared instance
	 * @return HSSServiceManager instance
	 */
	public static HSSServiceManager getInstance(){
		if(sharedInstance == null){
			// Created on first call, then reused.
			sharedInstance = new HSSServiceManager();
		}
		return sharedInstance;
	}
	
	private HSSServiceManager(){
		this.requestManager = HSSRequestManager.getInstance();
		// If the request manager is not ready yet, ensureRequestManager tries again on the next
		// request.
		if(this.requestManager != null){
			this.requestManager.registerListener(this.requestListener);
		}
	}
	
	/**
	 * Activate current device for a right and a user identifier.<br/>
	 * Registered HSSServiceListeners will be informed through method call onActivateDeviceResult().<br/>
	 * @param userId identifier of user for activation 
	 * @param right right to be activated on user's device
	 * @throws DeviceIdUnavailableException 
	 */
	public void activateDeviceForUserAndRight(String userId, String right) throws DeviceIdUnavailableException{
		activateDeviceForUserAndRight(userId, right, null);
	}
	
	/**
	 * Activate a specific device for a right and a user identifier.<br/>
	 * When no device is given, the current device identifier is used.<br/>
	 * Registered HSSServiceListeners will be informed through method call onActivateDeviceResult().<br/>
     * @param userId identifier of user for activation
     * @param right right to be activated on user's device
     * @param device identifier of the device to activate
     * @throws DeviceIdUnavailableException 
     */
	public void activateDeviceForUserAndRight(String userId, String right, String device) throws DeviceIdUnavailableException{
		if(userId == null){
			throw new IllegalArgumentException("User ID cannot be null");
		}
		if(right == null){
			throw new IllegalArgumentException("right cannot be null");
		}
		// Only one activate request may run at a time. The id is reset to -1 when the request
		// completes or fails.
		if(activateDeviceRequestId >= 0){
			throw new IllegalStateException("An activate device request is already running");
		}
		if(!this.ensureRequestManager()){
			// Listeners are copied first, so a listener may register or unregister from inside its
			// callback without breaking the loop.
			ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(this.serviceListeners.values());
			for (HSSServiceListener listener : listeners) {
				// When no request manager exists, listeners are notified right away with request
				// code -1 and error type 8, and nothing is sent.
				listener.onActivateDeviceResult(-1, new HSSError(8, 0, "HSSRequestManager not available"), null, null);
			}
			return;
		}
		
		HashMap<String, String> httpParameters = new HashMap<String, String>();
		httpParameters.put("e", "redline");
		httpParameters.put("m", "acquire-right");
		httpParameters.put("user-i", userId);
		if(device == null){
			// getDeviceId may throw DeviceIdUnavailableException, and that is passed on to the
			// caller.
			device = HSSAuthentManager.getInstance().getDeviceId();
		}
		httpParameters.put("device-a", device);
		httpParameters.put("right", right);
		// The right is kept so the completion callback can report which right the result belongs
		// to.
		this.activateRight = right;
		this.activateDeviceRequestId = this.requestManager.addServiceRequest("activate-device",
				"redline/tsr", null, httpParameters, null, null);
	}
	
	
	/**
	 * Register the current device for a specific userId.<br/>
	 * The result of the registration is passed to the callback onRegisterDeviceResult
	 *   
	 * @param userId user to register the device for
	 * @param userName name of the user
	 * @param deviceType type of device (PHONE_TAB, CONSOLE or CONNECTED_TV)
	 * @throws DeviceIdUnavailableException 
	 */
	public void registerDeviceForUser(String userId, String userName, String deviceType) throws DeviceIdUnavailableException{
		registerDeviceForUser(userId, userName, deviceType, null, null);
	}
	
	/**
	 * Register a device for a specific userId.<br/>
	 * The result of the registration is passed to the callback onRegisterDeviceResult
	 *   
	 * @param userId user to register the device for
	 * @param userName name of the user
	 * @param deviceType type of device (PHONE_TAB, CONSOLE or CONNECTED_TV)
	 * @param device identifier of the device to register, the current one if null
     * @param romId rom identifier sent to the server, the current one if null
	 * @throws DeviceIdUnavailableException 
	 */
	public void registerDeviceForUser(String userId, String userName, String deviceType, String device, String romId) throws DeviceIdUnavailableException{
		if(userId == null){
			throw new IllegalArgumentException("User ID cannot be null");
		}
		// Only one register request may run at a time.
		if(this.registerDeviceRequestId >= 0){
			throw new IllegalStateException("A register device request is already running");
		}
		if(!this.ensureRequestManager()){
			ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(this.serviceListeners.values());
			for (HSSServiceListener listener : listeners) {
				listener.onRegisterDeviceResult(-1, new HSSError(8, 0, "HSSRequestManager not available"));
			}
			return;
		}

		HashMap<String, String> httpParameters = new HashMap<String, String>();
		httpParameters.put("e", "redline");
		httpParameters.put("m", "set");
		httpParameters.put("user-i", userId);
		if(device == null){
			device = HSSAuthentManager.getInstance().getDeviceId();
		}
		httpParameters.put("device-a", device);
        // The user agent is sent as the rom id by default.
        if(romId == null){
            romId = HSSAuthentManager.getInstance().getUserAgent();
        }
        httpParameters.put("device-rom-id", romId);
        httpParameters.put("device-id", HSSAuthentManager.getInstance().getDeviceIdChecked());
		// A null or empty user name or device type is left out of the request.
		if(userName != null && userName.length() > 0){
			httpParameters.put("device-user-name", userName);
		}
		if(deviceType != null && deviceType.length() > 0){
			httpParameters.put("device-type", deviceType);
		}
		
		this.registerDeviceRequestId = this.requestManager.addServiceRequest("register-device",
				"redline/tsr", null, httpParameters, null, null);
	}

    /**
     * Starts a HSS Token request and will notify the registered listeners when received.</br>
     * The result of the request is informed through the onHSSTokenReceived method of HSSServiceListeners.</br>
     *
     * @param contentId ID of the content to get HSS Token for
     * @param endUserId user identifier for the provider
     * @param firstname first name
     * @param name last name
     * @param email email
     * @param company company
     * @param customParameters hashmap containing custom data
     */
    public void getTokenForContent(String contentId, String endUserId, String firstname, String name, String email, String company, HashMap<String, String> customParameters){
        if(!this.ensureRequestManager()){
            ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(this.serviceListeners.values());
            for (HSSServiceListener listener : listeners) {
                listener.onHSSTokenReceived(contentId, null, new HSSError(8, 0, "HSSRequestManager not available"));
            }
            return;
        }

        HashMap<String, String> httpParameters = new HashMap<String, String>();
        httpParameters.put("e", "play");
        httpParameters.put("m", "token");
        httpParameters.put("c", contentId);
        // TextUtils.isEmpty skips both null and empty values, so these parameters are optional.
        if(!TextUtils.isEmpty(endUserId)){
            httpParameters.put("p", endUserId);
        }
        if(!TextUtils.isEmpty(firstname)){
            httpParameters.put("user,name,first", firstname);
        }
        if(!TextUtils.isEmpty(name)){
            httpParameters.put("user,name,last", name);
        }
        if(!TextUtils.isEmpty(email)){
            httpParameters.put("email", email);
        }
        if(!TextUtils.isEmpty(company)){
            httpParameters.put("company", company);
        }
        if(customParameters != null){
            // Custom parameters are copied last, so they replace any earlier key with the same
            // name, including "e", "m" and "c".
            for(String key : customParameters.keySet()){
                httpParameters.put(key, customParameters.get(key));
            }
        }
        // The request is added and its id recorded inside one lock. A completion that arrives on
        // another thread waits for the lock, so the id is already in the map when the callback
        // looks it up.
        synchronized (this.pendingTokenRequests) {
            int requestId = this.requestManager.addServiceRequest("token", "play/tsr", null, httpParameters, null, null);
            this.pendingTokenRequests.put(requestId, contentId);
        }
    }
	
	/**
	 * Release a right for the given device.</br>
	 * Registered HSSServiceListener will be informed when the operation completes through the method call onDeactivateDeviceResult().
     * 
     * @param userId user identifier
     * @param right right to release
     * @param device identifier of the device to release
     */
	public void deactivateDeviceForUserAndRight(String userId, String right, String device){
		if(userId == null){
			throw new IllegalArgumentException("User ID cannot be null");
		}
		if(right == null){
			throw new IllegalArgumentException("right cannot be null");
		}
		if(device == null){
			throw new IllegalArgumentException("aToDeactivate cannot be null");
		}
		// Only one deactivate request may run at a time.
		if(this.deactivateDeviceRequestId >= 0){
			throw new IllegalStateException("A deactivate device request is already running");
		}
		if(!this.ensureRequestManager()){
			ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(this.serviceListeners.values());
			for (HSSServiceListener listener : listeners) {
				listener.onDeactivateDeviceResult(-1, new HSSError(8, 0, "HSSRequestManager not available"), null);
			}
			return;
		}
		
		HashMap<String, String> httpParameters = new HashMap<String, String>();
		httpParameters.put("e", "redline");
		httpParameters.put("m", "release-right");
		httpParameters.put("user-i", userId);
		httpParameters.put("device-a", device);
		httpParameters.put("right", right);
		this.deactivateRight = right;
		this.deactivateDeviceRequestId = this.requestManager.addServiceRequest("deactivate-device",
				"redline/tsr", null, httpParameters, null, null);
	}
	
	/**
	 * Releases a right on another device and acquires it for the current device. Listeners get
	 * onDeactivateAndActivateDeviceResult.
	 */
	public void deactivateDeviceAndActivateForUserAndRight(String userId, String right, String deviceToDeactivate) throws DeviceIdUnavailableException{
		if(userId == null){
			throw new IllegalArgumentException("User ID cannot be null");
		}
		if(right == null){
			throw new IllegalArgumentException("right cannot be null");
		}
		if(deviceToDeactivate == null){
			throw new IllegalArgumentException("aToDeactivate cannot be null");
		}
		// This uses its own slot, so it can run together with a plain deactivate request.
		if(this.deactivateAndActivateRequestId >= 0){
			throw new IllegalStateException("A deactivate device request is already running");
		}
		if(!this.ensureRequestManager()){
			ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(this.serviceListeners.values());
			for (HSSServiceListener listener : listeners) {
				listener.onDeactivateAndActivateDeviceResult(-1, new HSSError(8, 0, "HSSRequestManager not available"), null, null);
			}
			return;
		}
		
		HashMap<String, String> httpParameters = new HashMap<String, String>();
		httpParameters.put("e", "redline");
		httpParameters.put("m", "release-acquire-right");
		httpParameters.put("user-i", userId);
		httpParameters.put("device-a", deviceToDeactivate);
		// The given device releases the right and the current device acquires it, all in one
		// request.
		httpParameters.put("device-a-to-acquire", HSSAuthentManager.getInstance().getDeviceId());
		httpParameters.put("right", right);
		this.deactivateAndActivateRight = right;
		this.deactivateAndActivateRequestId = this.requestManager.addServiceRequest("deactivate-activate-device",
				"redline/tsr", null, httpParameters, null, null);
	}
	
	/**
	 * Request the catalog of contents. Does nothing if a catalog request is already running.
     */
	public void getCatalog(){
		// A repeated call while a catalog request is running is dropped with no callback. The
		// pending request's result reaches every listener.
		if(this.catalogRequestId >= 0){
			return;
		}
		if(!this.ensureRequestManager()){
			ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(this.serviceListeners.values());
			for (HSSServiceListener listener : listeners) {
				listener.onCatalogReceived(null, new HSSError(8, 0, "HSSRequestManager not available"));
			}
			return;
		}
		
		HashMap<String, String> httpParameters = new HashMap<String, String>();
		httpParameters.put("e", "play");
		httpParameters.put("m", "catalog");
		this.catalogRequestId = 
				this.requestManager.addServiceRequest("catalog", "play/tsr", null, httpParameters, null, null);
	}
	
	/**
	 * Start a heart beat request.</br>
	 * The result of the heart beat request is informed by the onHeartBitComplete() method of HSSServiceListener.
     *
     * @param userId user using the stream
     * @param right live stream service right
     * @return the request timestamp, or -1 if the request manager is not available
     */
	public long doHeartBeat(String userId, String right){
		return this.doHeartBeat(userId, right, null);
	}
	
	/**
	 * Do a HSSHeartBeat with given parameters
     * 
     * @param userId user using the stream
     * @param right live stream service right
     * @param device device id
     * @return the request timestamp, or -1 if the request manager is not available
     */
	public long doHeartBeat(String userId, String right, String device){
		if(!this.ensureRequestManager()){
			ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(this.serviceListeners.values());
			for (HSSServiceListener listener : listeners) {
				listener.onHeartBitComplete(0,-1, new HSSError(8, 0, "HSSRequestManager not available"), null);	
			}
			return -1;
		}
		
		HashMap<String, String> httpParameters = new HashMap<String, String>();
		httpParameters.put("e", "redline");
		httpParameters.put("m", "heartbeat-right");
		
		try {
			// If no device id can be obtained, the request is still sent, just without the
			// device-a parameter.
			httpParameters.put("device-a", device == null ? HSSAuthentManager.getInstance()
					.getDeviceId() : device);
		} catch (DeviceIdUnavailableException e) {
			e.printStackTrace();
		}
		
		if(!TextUtils.isEmpty(userId)){
			httpParameters.put("user-i", userId);
		}
		if(!TextUtils.isEmpty(right)){
			httpParameters.put("right", right);
		}
		
		long time = System.currentTimeMillis();
		// Same locking as for tokens. The timestamp recorded here is handed back to listeners so
		// they can match each result to its call.
		synchronized (heartBeatTimes) {
			// The heartbeat uses the "redline/clear" path and an extra trailing argument, unlike
			// the other requests.
			int requestId = this.requestManager.addServiceRequest("heartbit-right", "redline/clear", null, httpParameters, null, null, 2);
			heartBeatTimes.put(requestId, time);
		}
		
		// The same value given to onHeartBitComplete, so callers can pair the result with this
		// call.
		return time;
	}
	
	
	/**
	 * Trigger a data list request for the given path
     * 
     * @param path virtual hierarchical path
     * @param offset offset of the first element one wants the range
     * @param results Number of results one wants
     */
	public void dataListForPath(String path, int offset, int results){
		if(path == null){
			throw new IllegalArgumentException();
		}
		if(!this.ensureRequestManager()){
			throw new IllegalStateException("HSSRequestManager not available");
		}
		HashMap<String, String> httpParameters = new HashMap<String, String>();
		httpParameters.put("e", "data");
		httpParameters.put("m", "data");
		httpParameters.put("x", "list");
		httpParameters.put("offset", String.valueOf(offset));
		httpParameters.put("limit", String.valueOf(results));
		httpParameters.put("path", path);
		
		synchronized (this.pendingDataListRequests) {
			int requestId = this.requestManager.addServiceRequest("data_list", "play/tsr", null, httpParameters, null, null);
			// Path, offset and limit are kept as {String, Integer, Integer}, keyed by request id.
			this.pendingDataListRequests.put(requestId, new Object[]{path, offset, results});
		}
	}
	
	/**
	 * Retrieve entire list of elements for a given path.
     * 
     * @param path virtual hierarchical path
     */
	public void dataListForPath(String path){
		// A limit of -1 is sent as "limit=-1" with offset 0 to request the whole list.
		this.dataListForPath(path, 0, -1);
	}
	
	/**
	 * Request an append to the content pointed to by 'path'
     * 
     * @param path virtual hierarchical path
     * @param content content to append
     */
	public void dataAppend(String path, String content){
		if(path == null || content == null){
			throw new IllegalArgumentException();
		}
		if(!this.ensureRequestManager()){
			throw new IllegalStateException("HSSRequestManager not available");
		}
		HashMap<String, String> httpParameters = new HashMap<String, String>();
		httpParameters.put("e", "data");
		httpParameters.put("m", "data");
		httpParameters.put("x", "append");
		httpParameters.put("format", "text");
		httpParameters.put("path", path);
		httpParameters.put("content", content);
		
		synchronized (this.pendingDataAppendRequests) {
			int requestId = this.requestManager.addServiceRequest("data_append", "play/tsr", null, httpParameters, null, null);
			this.pendingDataAppendRequests.put(requestId, path);
		}
	}
	
	/**
	 * Read the content pointed to by 'path'.
     * 
     * @param path virtual hierarchical path
     */
	public void dataRead(String path){
		if(path == null){
			throw new IllegalArgumentException();
		}
		if(!this.ensureRequestManager()){
			throw new IllegalStateException("HSSRequestManager not available");
		}
		HashMap<String, String> httpParameters = new HashMap<String, String>();
		httpParameters.put("e", "data");
		httpParameters.put("m", "data");
		httpParameters.put("x", "get");
		httpParameters.put("format", "text");
		httpParameters.put("path", path);
		
		synchronized (this.pendingDataReadRequests) {
			int requestId = this.requestManager.addServiceRequest("data_read", "play/tsr", null, httpParameters, null, null);
			this.pendingDataReadRequests.put(requestId, path);
		}
	}
	
	/**
	 * Unlink (remove) the content pointed to by 'path'.
     * 
     * @param path virtual hierarchical path
     */
	public void dataUnlink(String path){
		if(path == null){
			throw new IllegalArgumentException();
		}
		if(!this.ensureRequestManager()){
			throw new IllegalStateException("HSSRequestManager not available");
		}
		HashMap<String, String> httpParameters = new HashMap<String, String>();
		httpParameters.put("e", "data");
		httpParameters.put("m", "data");
		httpParameters.put("x", "unlink");
		httpParameters.put("format", "text");
		httpParameters.put("path", path);
		
		synchronized (this.pendingDataUnlinkRequests) {
			int requestId = this.requestManager.addServiceRequest("data_unlink", "play/tsr", null, httpParameters, null, null);
			this.pendingDataUnlinkRequests.put(requestId, path);
		}
	}
	
	/**
	 * Write the data content pointed to by the given path
     * 
     * @param path virtual hierarchical path
     * @param content content to write
     */
	public void dataWrite(String path, String content){
		if(path == null || content == null){
			throw new IllegalArgumentException();
		}
		if(!this.ensureRequestManager()){
			throw new IllegalStateException("HSSRequestManager not available");
		}
		HashMap<String, String> httpParameters = new HashMap<String, String>();
		httpParameters.put("e", "data");
		httpParameters.put("m", "data");
		httpParameters.put("x", "put");
		httpParameters.put("format", "text");
		httpParameters.put("path", path);
		httpParameters.put("content", content);
		
		synchronized (this.pendingDataWriteRequests) {
			int requestId = this.requestManager.addServiceRequest("data_write", "play/tsr", null, httpParameters, null, null);
			this.pendingDataWriteRequests.put(requestId, path);
		}
	}
	
	/**
	 * Register a HSSServiceDataListener
	 */
	public void registerDataListener(HSSServiceDataListener listener){
		this.dataListeners.put(listener, listener);
	}
	
	/**
	 * Unregister a HSSServiceDataListener
	 */
	public void unregisterDataListener(HSSServiceDataListener listener){
		this.dataListeners.remove(listener);
	}
	
	/**
	 * Register a listener that will be informed of the results of the requests started by the HSS service manager.</br>
	 * @see HSSServiceListener
	 * @param listener User defined callbacks
	 */
	public void registerListener(HSSServiceListener listener){
		this.serviceListeners.put(listener, listener);
	}
	
	/**
	 * Unregister a listener so that it won't be informed anymore of the results of the requests started by HSS service manager.
	 */
	public void unregisterListener(HSSServiceListener listener){
		this.serviceListeners.remove(listener);
	}
	
	// Fetches the request manager if missing and registers the callback; false if still unavailable
	private boolean ensureRequestManager(){
		// The callback is registered only when the manager is fetched here or in the constructor.
		// This avoids registering it twice.
		if(this.requestManager == null){
			this.requestManager = HSSRequestManager.getInstance();
			if(this.requestManager == null){
				return false;
			}
			this.requestManager.registerListener(this.requestListener);
		}
		return true;
	}

	/**
	 * Returns every line except the first, which is the status line.
	 */
	private static String[] dropFirstLine(String[] tokens){
		// The input must hold at least one line, otherwise the array size is negative. Callers
		// only use this when there are more than one line.
		String[] filteredTokens = new String[tokens.length-1];
		for(int i=1; i<tokens.length; ++i){
			filteredTokens[i-1] = tokens[i];
		}
		return filteredTokens;
	}
	
	/**
	 * Receives every completion and error from the request manager and sends each to the listeners
	 * that match its request id.
	 */
	private final class ServiceRequestCallback implements HSSRequestListener{

		@Override
		public final void onHSSRequestComplete(int requestId, byte[] response, String request) {
			// The single-slot request ids are checked first. Any other id is looked up in the
			// token and heartbeat maps.
			if(catalogRequestId == requestId){
				catalogRequestId = -1;
				
				try{
					String str = new String(response);
					String[] lines = str.split("\n");
					
					// A catalog response is the status line "ok", then a header line of
					// semicolon-separated column names, then one line per movie. With only "ok"
					// and the header, the listeners get an empty catalog, not an error.
					if (lines.length >= 2 && lines[0].equalsIgnoreCase("ok")) {
						ArrayList<Movie> catalog = new ArrayList<Movie>();
						String[] columns = lines[1].split(";");
						for (int i = 2; i < lines.length; i++) {
							// fields are separated by unescaped semicolons
							String[] fields = lines[i].split("(?<!\\\\);");
							HashMap<String, String> attributes = new HashMap<String, String>();
							for (int j = 0; j < columns.length; j++) {
								// Each field is stored under the column name at the same position
								// in the header line. A data line with fewer fields than there are
								// columns throws, and the catch below reports it as a parsing
								// error.
								attributes.put(columns[j], fields[j].replace("\\;", ";"));
							}
							catalog.add(new Movie(attributes));
						}
						
						ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
						for (HSSServiceListener listener : listeners) {
							// A listener that throws is ignored, so the remaining listeners are
							// still notified.
							try{ listener.onCatalogReceived(catalog, null); }catch(Exception e){}
						}
					}else{
						int code = 0;
						String s = "";
						if (lines.length > 0) {
							s = lines[0];
							if (lines[0].startsWith("E")) {
								try {
									// The status line has the form "E<number>". For example, "E9"
									// gives code 9. A number that cannot be parsed falls back to
									// code 0.
									code = Integer.parseInt(lines[0].substring(1), 10);
								} catch (Exception e) {
									code = 0;
								}
							} 
						}
						ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
						for (HSSServiceListener listener : listeners) {
							try{ listener.onCatalogReceived(null, new HSSError(9, code, "error from server: " + s)); }catch(Exception e){}
						}
					}
				}catch(Exception e){
					ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
					for (HSSServiceListener listener : listeners) {
						try{ listener.onCatalogReceived(null, new HSSError(8, 0, "Parsing error")); }catch(Exception e1){}
					}
				}
				
			}else if(registerDeviceRequestId == requestId){
				registerDeviceRequestId = -1;
				try{
					String str = new String(response);
					String[] lines = str.split("\n");
					// String.split drops trailing empty strings. This branch is taken only when
					// the response is made of newlines alone; an empty response still gives one
					// empty line.
					if (lines.length <= 0) {
						ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
						for (HSSServiceListener listener : listeners) {
							try { listener.onRegisterDeviceResult(-1, new HSSError(9, 0 , "No response status")); } catch (Exception e) {}
						}
						return;
					}
					
					int code = 0;
					// Only a status line that starts with "E" can set a code. Any other first line
					// leaves code at 0, which listeners receive as success.
					if (lines.length > 0 && lines[0].startsWith("E")) {
						try {
							code = Integer.parseInt(lines[0].substring(1), 10);
							// The server may send "E0", but a line starting with "E" must never
							// read as success (CODE_SUCCESS is 0). So E0 is mapped to -1.
							if(code == 0){
								code = -1;
							}
						} catch (Exception e) {
							code = 0;
						}
					} 
					ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
					for (HSSServiceListener listener : listeners) {
						try { listener.onRegisterDeviceResult(code, null); } catch (Exception e) {}
					}
				}catch(Exception e){
					ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
					for (HSSServiceListener listener : listeners) {
						try { listener.onRegisterDeviceResult(-1, new HSSError(8, 0, "Parsing error")); } catch (Exception e1) {}
					}
				}
			}else if(activateDeviceRequestId == requestId){
				activateDeviceRequestId = -1;
				try{
					String str = new String(response);
					String[] lines = str.split("\n");
					if (lines.length <= 0) {
						ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
						for (HSSServiceListener listener : listeners) {
							try { listener.onActivateDeviceResult(-1, new HSSError(9, 0 , "No response status"), null, activateRight); } catch (Exception e) {}
						}
						return;
					}
					
					int code = 0;
					if (lines.length > 0 && lines[0].startsWith("E")) {
						try {
							code = Integer.parseInt(lines[0].substring(1), 10);
							if(code == 0){
								code = -1;
							}
						} catch (Exception e) {
							code = 0;
						}
					} 
					ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
					for (HSSServiceListener listener : listeners) {
						// The lines after the status line are passed on as the result payload. For
						// example, "E0\nx\ny" gives code -1 and the payload {"x","y"}. With only a
						// status line, the payload is null.
						try { listener.onActivateDeviceResult(code, null, lines.length > 1 ? dropFirstLine(lines) : null, activateRight); } catch (Exception e) {}
					}
				}catch(Exception e){
					ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
					for (HSSServiceListener listener : listeners) {
						try { listener.onActivateDeviceResult(-1, new HSSError(8, 0, "Parsing error"), null, activateRight); } catch (Exception e1) {}
					}
				}
			}else if(deactivateAndActivateRequestId == requestId){
				deactivateAndActivateRequestId = -1;
				try{
					String str = new String(response);
					String[] lines = str.split("\n");
					if (lines.length <= 0) {
						ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
						for (HSSServiceListener listener : listeners) {
							try { listener.onDeactivateAndActivateDeviceResult(-1, new HSSError(9, 0 , "No response status"), null, deactivateAndActivateRight); } catch (Exception e) {}
						}
						return;
					}
					
					int code = 0;
					if (lines.length > 0 && lines[0].startsWith("E")) {
						try {
							code = Integer.parseInt(lines[0].substring(1), 10);
							if(code == 0){
								code = -1;
							}
						} catch (Exception e) {
							code = 0;
						}
					} 
					ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
					for (HSSServiceListener listener : listeners) {
						try { listener.onDeactivateAndActivateDeviceResult(code, null, lines.length > 1 ? dropFirstLine(lines) : null, deactivateAndActivateRight); } catch (Exception e) {}
					}
				}catch(Exception e){
					ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
					for (HSSServiceListener listener : listeners) {
						try { listener.onDeactivateAndActivateDeviceResult(-1, new HSSError(8, 0, "Parsing error"), null, deactivateAndActivateRight); } catch (Exception e1) {}
					}
				}
			}else if(deactivateDeviceRequestId == requestId){
				deactivateDeviceRequestId = -1;
				try{
					String str = new String(response);
					String[] lines = str.split("\n");
					if (lines.length <= 0) {
						ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
						for (HSSServiceListener listener : listeners) {
							try { listener.onDeactivateDeviceResult(-1, new HSSError(9, 0 , "No response status"), deactivateRight); } catch (Exception e) {}
						}
						return;
					}
					
					int code = 0;
					if (lines.length > 0 && lines[0].startsWith("E")) {
						try {
							code = Integer.parseInt(lines[0].substring(1), 10);
							if(code == 0){
								code = -1;
							}
						} catch (Exception e) {
							code = 0;
						}
					} 
					ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
					for (HSSServiceListener listener : listeners) {
						try { listener.onDeactivateDeviceResult(code, null, deactivateRight); } catch (Exception e) {}
					}
				}catch(Exception e){
					ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
					for (HSSServiceListener listener : listeners) {
						try { listener.onDeactivateDeviceResult(-1, new HSSError(8, 0, "Parsing error"), deactivateRight); } catch (Exception e1) {}
					}
				}
				
			}else{
				String contentId = null;
				
				// The id is removed under the same lock that addServiceRequest ran under when it
				// was stored. This keeps each completion matched to its content at most once.
				synchronized (pendingTokenRequests) {
					if(pendingTokenRequests.containsKey(requestId)){
						contentId = pendingTokenRequests.remove(requestId);
					}
					
				}
				Long time = null;
				synchronized (heartBeatTimes) {
					if(heartBeatTimes.containsKey(requestId))
					{
						time = heartBeatTimes.remove(requestId);
					}

				}
				if(contentId != null){
					try{
						String str = new String(response);
						String[] lines = str.split("\n");
						// The status is trimmed, so an "ok" followed by a carriage return or
						// spaces is still accepted. The token itself is taken as the second line,
						// untrimmed.
						if(lines.length >= 2 && "ok".equalsIgnoreCase(lines[0].trim())){
							ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
							for (HSSServiceListener listener : listeners) {
								try{ listener.onHSSTokenReceived(contentId, lines[1], null); }catch(Exception e){}
							}
						}else{
							int code = 0;
							// Here any leading character is skipped, not only "E". If the number
							// cannot be parsed, code stays 0 inside an error object.
							try{ code = Integer.parseInt(lines[0].substring(1)); }catch(Exception e){}
							ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
							for (HSSServiceListener listener : listeners) {
								try{ listener.onHSSTokenReceived(contentId, null, new HSSError(9, code, "Wrong response status : " + (lines != null?lines[0]:"no response status"))); }catch(Exception e){}
							}
						}
					}catch(Exception e){
						ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
						for (HSSServiceListener listener : listeners) {
							try{ listener.onHSSTokenReceived(contentId, null, new HSSError(8, 0, "Parsing error")); }catch(Exception e1){}
						}
					}
					
				}else if(time != null){
					try{
						String str = new String(response);
						String[] lines = str.split("\n");
						if (lines.length <= 0) {
							ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
							for (HSSServiceListener listener : listeners) {
								try { listener.onHeartBitComplete(time ,-1, new HSSError(9, 0 , "No response status"), null); } catch (Exception e) {}
							}
							return;
						}
						
						int code = 0;
						if (lines.length > 0 && lines[0].startsWith("E")) {
							try {
								code = Integer.parseInt(lines[0].substring(1), 10);
								if(code == 0){
									code = -1;
								}
							} catch (Exception e) {
								code = 0;
							}
						} 
						ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
						for (HSSServiceListener listener : listeners) {
							try { listener.onHeartBitComplete(time ,code, null, lines.length > 1 ? lines[1] : null); } catch (Exception e) {}
						}
					}catch(Exception e){
						ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
						for (HSSServiceListener listener : listeners) {
							try { listener.onHeartBitComplete(time ,-1, new HSSError(8, 0, "Parsing error"), null); } catch (Exception e1) {}
						}
					}
				}
			}
			
		}

		@Override
		public final void onHSSRequestError(int requestId, HSSError error) {
			
			String contentId = null;
			Long time = null;
			
			synchronized (pendingTokenRequests) {
				if(pendingTokenRequests.containsKey(requestId)){
					contentId = pendingTokenRequests.remove(requestId);
				}
				
			}
			
			synchronized (heartBeatTimes) {
				if(heartBeatTimes.containsKey(requestId))
				{
					time = heartBeatTimes.remove(requestId);
				}

			}

			// The token and heartbeat maps are checked before the single-slot ids, as on
			// completion. Each id is cleared before listeners are called, so a listener can start
			// a new request of the same kind.
			if(contentId != null){
				ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
				for (HSSServiceListener listener : listeners) {
					// Unlike the success path, exceptions thrown by listeners here are not caught.
					listener.onHSSTokenReceived(contentId, null, error);
				}
			}else if(time != null){
				ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
				for (HSSServiceListener listener : listeners) {
					listener.onHeartBitComplete(time, -1, error, null);
				}
			}else if(requestId == catalogRequestId){
				catalogRequestId = -1;
				ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
				for (HSSServiceListener listener : listeners) {
					listener.onCatalogReceived(null, error);
				}
			}else if(requestId == registerDeviceRequestId){
				registerDeviceRequestId = -1;
				ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
				for (HSSServiceListener listener : listeners) {
					listener.onRegisterDeviceResult(-1, error);
				}
			}else if(requestId == activateDeviceRequestId){
				activateDeviceRequestId = -1;
				ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
				for (HSSServiceListener listener : listeners) {
					listener.onActivateDeviceResult(-1, error, null, activateRight);
				}
			}else if(requestId == deactivateDeviceRequestId){
				deactivateDeviceRequestId = -1;
				ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
				for (HSSServiceListener listener : listeners) {
					listener.onDeactivateDeviceResult(-1, error, deactivateRight);
				}
			}else if(requestId == deactivateAndActivateRequestId){
				deactivateAndActivateRequestId = -1;
				ArrayList<HSSServiceListener> listeners = new ArrayList<HSSServiceListener>(serviceListeners.values());
				for (HSSServiceListener listener : listeners) {
					listener.onDeactivateAndActivateDeviceResult(-1, error, null, deactivateAndActivateRight);
				}
			}
		}
	}
}
