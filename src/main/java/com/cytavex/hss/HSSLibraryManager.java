/*
 * Fetches, verifies, stores and loads the native libraries the HSS agent needs. A single instance
 * built by init restores the lib list and its flags from encrypted CryptoManager files, and may
 * then call launchLibs. launchLibs asks the service for the lib list and then walks it one lib at
 * a time: a getLibUrl request when the URL varies, then a download whose MD5 must match before the
 * lib is marked retrieved and the state is saved. Results arrive through the two listener
 * interfaces and are matched by stored request ids, and each step broadcasts a status code to the
 * registered LibraryStatusListeners.
 */
package com.cytavex.hss;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.Header;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Lib;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.xml.URLHandler;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

class HSSLibraryManager implements HSSRequestListener, IRequestStateChangeListener {
	
	private static HSSLibraryManager instance = null;
	
	/**
	 * The list is shared between callbacks and callers, and most accesses lock on the list itself.
	 * It is persisted as one serialized object under HSSLibsList.
	 */
	private List<Lib> libs = new ArrayList<Lib>();
	private Context context = null;
	private PrefFile prefs = null;
	private HSSRequestManager serviceRequests = null;
	private RequestManager requestManager = null;
	private HSSAgent agent = null;
	private int libraryStatus = 0;
	/**
	 * Ids of the pending lib list, lib URL and lib download requests. The callbacks compare
	 * against them to tell which step finished, and -1 matches none.
	 */
	private int libsRequestId = -1;
	private int libUrlRequestId = -1;
	private int libDownloadRequestId = -1;
	private Set<LibraryStatusListener> listeners = new HashSet<LibraryStatusListener>();
	
	/**
	 * True while a launchLibs run is in progress. Each failure path and the end of downloadNextLib
	 * set it back to false, so launchLibs can start again.
	 */
	private boolean running = false;
	
	private XmlRequestBuilder requestBuilder = null;
	private SecurityManager securityManager = null;
	
	private Lib currentLib = null;
	
	private HssRequestSettingsHandler certStore = null;
	
	/**
	 * When set before init, the constructor deletes all libs and their files instead of keeping
	 * them. It is cleared once used.
	 */
	static boolean deleteLibsOnLoad = false;
	/**
	 * While this is false, hasLibList and hasAllLibs2 return false and saveState writes nothing.
	 */
	private boolean loaded = false;
	
	/**
	 * Creates the singleton once; later calls are ignored, so the agent and params of the first
	 * call stay in effect. getInstance returns null until this runs.
	 */
	static void init(HSSAgent agent, HSSParams params){
		if(HSSLibraryManager.instance != null){
			return;
		}
		HSSLibraryManager instance = new HSSLibraryManager(agent, params);
		HSSLibraryManager.instance = instance;
	}

	private HSSLibraryManager(HSSAgent agent, HSSParams params) {
		this.agent = agent;
		this.requestBuilder = new XmlRequestBuilder();
		this.serviceRequests = HSSRequestManager.getInstance();
		this.requestManager = RequestManager.getInstance();
		this.securityManager = SecurityManager.getInstance();
		// loadState runs before loaded becomes true. Inside it, hasAllLibs2 can therefore return
		// true only through local certificates.
		loadState();
		this.context = this.agent.appContext;
		certStore = new HssRequestSettingsHandler(context, params.certStoreResource);
		synchronized (this) {
			loaded = true;
		}
		// A pending delete takes priority. Otherwise the libs are fetched at once only when the
		// params ask for it and some lib is missing.
		if(deleteLibsOnLoad) {
			HSSLog.e("HSSLibraryManager", "asked to delete libs on load");
			deleteLibsOnLoad = false;
			resetLibs();
		}
		else if(this.agent.getParams().downloadLibsRightAway && !hasAllLibs2()){
			launchLibs();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadState(){
		CryptoManager cryptoManager = CryptoManager.getInstance();
		if (cryptoManager == null){
			HSSLog.w("HSSLibraryManager", "could not get crypto manager !");
			return;
		}
		try {
			if(cryptoManager.hasEncryptedFile("HSSLibraryPrefs")){
				HSSLog.d("HSSLibraryManager", "preferences exist");
				// The prefs file is read with the false flag first and, if that throws, with true.
				// If both fail, the prefs start empty and an event is reported.
				try {
					prefs = new PrefFile(cryptoManager.loadFile("HSSLibraryPrefs", false));
				}
				catch(Exception ex){
					try {
						prefs = new PrefFile(cryptoManager.loadFile("HSSLibraryPrefs", true));
					}
					catch(Exception _ex){
						prefs = new PrefFile();
						if (SecurityManager.getInstance() != null){
							SecurityManager.getInstance().reportEvent(3, "HSSLibraryManager could not load its preferences");
						}
					}
				}
				// The serialized list is read only when the prefs say one was saved. A null result
				// with the false flag is retried with true.
				if(prefs.getValueBool("hasLibList", false)){
					HSSLog.d("HSSLibraryManager", "we have the list of libs");
					byte [] libsListData = cryptoManager.loadFile("HSSLibsList", false);
					if(libsListData == null){
						libsListData = cryptoManager.loadFile("HSSLibsList", true);
					}
					if(libsListData != null){
						ByteArrayInputStream bis = new ByteArrayInputStream(libsListData);
						ObjectInput in;
						try {
							in = new ObjectInputStream(bis);
							// This replaces the default empty list. A deserialization failure is
							// only printed and leaves the earlier list in place.
							libs = (List<Lib>) in.readObject();
							if(hasAllLibs2()){
								libraryStatus = 3;
							}
							else{
								libraryStatus = 0;
							}
						} catch (StreamCorruptedException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
			else{
				// With no prefs file yet, empty prefs and the empty default list are used.
				prefs = new PrefFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
			prefs = new PrefFile();
		}
	}
	
	private void saveState(){
		synchronized (this) {
			if(!loaded){
				HSSLog.e("HSSLibraryManager", "not saving preferences, not loaded yet");
				return;
			}
		}
		try {
			synchronized(prefs){
				CryptoManager.getInstance().saveFile(prefs.getData(), "HSSLibraryPrefs");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// A null or empty list is not written, so the stored HSSLibsList then keeps its earlier
		// content.
		if(libs != null && libs.size() > 0){
			synchronized(libs){
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutput out;
				try {
					out = new ObjectOutputStream(bos);
					out.writeObject(libs);
					// A false return from saveFile is logged and reported as an event, not thrown.
					if(!CryptoManager.getInstance().saveFile(bos.toByteArray(), "HSSLibsList")){
						HSSLog.e("HSSLibraryManager", "Could not save lib list");
						if (SecurityManager.getInstance() != null){
							SecurityManager.getInstance().reportEvent(3, "could not save data");
						}
					}
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private boolean hasLibList(){
		if(libs == null || !loaded){
			return false;
		}
		// The answer comes from the persisted hasLibList flag, not from the list size.
		return prefs.getValueBool("hasLibList", false);
	}
	
	private void downloadNextLib(){
		// Picks the first lib not yet retrieved, in list order. Every later callback acts on
		// currentLib.
		currentLib = null;
		synchronized(libs){
			for (Lib lib : libs){
				if(!lib.isRetrieved()){
					currentLib = lib;
					break;
				}
			}
		}
		
		// With nothing left to fetch, hasAllLibs is set, saved and broadcast as status 3, and the
		// run ends.
		if(currentLib == null){
			prefs.putBoolean("hasAllLibs", true);
			saveState();
			HSSLog.i("HSSLibraryManager", "download next lib : has all libs now : " + libs.size());
			notifyStatusChanged(3);
			running = false;
			return;
		}
		// A lib with a fixed URL is downloaded directly. Otherwise a getLibUrl service request is
		// sent with the lib id and name as params and a key from SecurityManager as payload, and
		// the reply is handled in onHSSRequestComplete.
		if(currentLib.hasAlwaysSameUrl()){
			downloadCurrentLib();
		}
		else{
			currentLib.setStartTime(System.currentTimeMillis());
			HashMap<String, String> headerEntries = new HashMap<String, String>();
			serviceRequests.registerListener(this);
			int libId = currentLib.getId();
			String libName = currentLib.getName();
			String key = securityManager.buildKeyPayload();
			HashMap<String, String> params = new HashMap<String, String>();
			HashMap<String, String> payload = new HashMap<String, String>();
			params.put("id", String.valueOf(libId));
			params.put("name", libName);
			payload.put("key", key);
			libUrlRequestId = serviceRequests.addServiceRequest("libUrlReq", "hss-lite/device", XmlRequestBuilder.buildRequestXml("getLibUrl", params, payload), headerEntries);
		}
	}
	
	static HSSLibraryManager getInstance(){
		return instance;
	}
	
	private void downloadCurrentLib(){
		try{
			HSSLog.d("HSSLibraryManager", "launch download of current lib with name " + currentLib.getName());
			// The request gets a random hex name. For libs not of type 2, onRequestComplete hashes
			// the name it receives and stores it as the lib path.
			String tempName = Generator.getRandomHexString(16);
			saveState();
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("X-Lgy-Hss-A", HSSAuthentManager.getInstance().getAltDeviceId());
			headers.put("X-Lgy-Hss-Device-Id", HSSAuthentManager.getInstance().getDeviceIdChecked());
			currentLib.setStartTime(System.currentTimeMillis());
			// Type 2 goes through the request manager without the cert store. Every other type
			// passes certStore and the extra true flag.
			if (currentLib.getType() == 2){
				//just use our request manager
				requestManager.registerStateChangeListener(this);
				this.libDownloadRequestId = requestManager.addRequest(tempName, currentLib.getUrl(), 0, null, 0, headers);
				HSSLog.d("HSSLibraryManager", "launched download of current lib with name " + currentLib.getName() + ", reqId : " + this.libDownloadRequestId);
			}
			else {
				//use our cert store
				requestManager.registerStateChangeListener(this);
				this.libDownloadRequestId = requestManager.addRequest(tempName, currentLib.getUrl(), 0, null, 0, this.certStore, true, headers);
				HSSLog.d("HSSLibraryManager", "launched download of current lib with name " + currentLib.getName() + ", reqId : " + this.libDownloadRequestId);
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
			running = false;
			notifyStatusChanged(4);
		}
	}
	
	final void removeListener(LibraryStatusListener listener){
		listeners.remove(listener);
	}
	
	final void resetLibs(){
		HSSLog.w("HSSLibraryManager", "will download libs again !");
		if(running){
			if(running){
				this.libUrlRequestId = -1;
				this.libsRequestId = -1;
				running = false;
				notifyStatusChanged(0);
				if(hasLibList()){
					// Only the download request is cancelled. The two service ids are reset to -1
					// above, so their late callbacks no longer match.
					requestManager.cancelRequest(libDownloadRequestId, false, true);
				}
			}
		}
		if(libs != null){
			synchronized (libs) {
				if(libs != null){
					HashMap<String, String> message = new HashMap<String, String>();
					message.put("e", "hsssdk");
					message.put("m", "drm-certicates-removed");
					// A stats line records the removal before each lib file with a path is
					// deleted.
					HSSStatsManager.getInstance().addLineToStats(1, message);
					for(Lib l : libs){
						try{
							if(l.getPath() != null){
								File f = new File(l.getPath());
								f.delete();
							}
						}
						catch(Exception ex){
							ex.printStackTrace();
						}
					}
					libs.clear();
				}
			}
			prefs.putBoolean("hasAllLibs", false);
			prefs.putBoolean("hasLibList", false);
			saveState();
		}
		saveState();
	}
	
	String getLibPath(String libName){
		Lib lib = findLib(libName);
		if(lib != null){
			return lib.getPath();
		}
		return null;
	}
	
	/**
	 * True only when the name matches a type 98 lib, either by its own name or by one of its sob
	 * names.
	 */
	boolean isLibInSob(String libName){
		Lib lib = findLib(libName);
		return ((lib != null) && (lib.getType() == 98));
	}
	
	/**
	 * Returns 1 only after System.load succeeds, and 0 otherwise. An incomplete set, an unknown
	 * name, a type 98 lib or an encrypted lib returns 0 quietly; an md5 mismatch or a failed load
	 * also reports a security event.
	 */
	public int loadLibrary(String libName){
		if(!hasAllLibs2()){
			return 0;
		}
		Lib lib = findLib(libName);
		if(lib == null){
			return 0;
		}
		if(lib.getType() == 98){
			//SOB no longer supported
			HSSLog.e("HSSLibraryManager", "SOB no longer supported!");
			return 0;
		}
		if(lib.isEncrypted()){
			HSSLog.e("HSSLibraryManager", "encrypted libs are no longer supported!");
			return 0;
		}
		try{
			String md5 = CUtils.nMS(lib.getPath());
			// The value CUtils.nMS gives for the lib path must equal the md5 received with the lib
			// before the lib is loaded.
			if(md5 != null && md5.equals(lib.getMd5())){
				try{
					System.load(lib.getPath());
					return 1;
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				catch(UnsatisfiedLinkError ex){
					ex.printStackTrace();
				}
			}
			else{
				securityManager.reportEvent(3, "wrong md5 for lib " + lib.getName());
				return 0;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		securityManager.reportEvent(3, "could not load " + lib.getName());
		return 0;
	}
	
	@Override
	public void onHSSRequestComplete(int serviceRequestId, byte[] data, String server) {
		
		// The lib list and lib URL replies share this branch and one parser factory; the URL reply
		// returns early.
		if((serviceRequestId == libsRequestId) || (serviceRequestId == libUrlRequestId)){
			SAXParserFactory factory = SAXParserFactory.newInstance();

			if(serviceRequestId == libUrlRequestId){
				try {
					SAXParser parser = factory.newSAXParser();
					URLHandler handler = new URLHandler();
					parser.parse(new ByteArrayInputStream(data), handler);
					// A nonzero response status, or an empty URL, ends the run with status 4.
					if(handler.getResponseStatus() != 0){
						throw new Exception("wrong response status");
					}
					currentLib.setUrl(handler.getUrl());
					currentLib.setMd5(handler.getMD5());
					if(currentLib.getUrl() == null || TextUtils.isEmpty(currentLib.getUrl())){
						throw new Exception("url is empty");
					}
					downloadCurrentLib();
				}
				catch(Exception ex){
					ex.printStackTrace();
					running = false;
					notifyStatusChanged(4);
				}
				return;
			}
			
			try {
				SAXParser parser = factory.newSAXParser();
				GetLibsHandler handler = new GetLibsHandler();
				parser.parse(new ByteArrayInputStream(data), handler);
				if(handler.getResponseStatus() != 0){
					throw new Exception("wrong response status");
				}
				List<Lib> newLibs = handler.getLibs();
				int index = -1;
				HSSLog.d("HSSLibraryManager", "got " + newLibs.size() + " libs in the response, looking at how many we need to keep");
				
				// add libs we do not have; replace ones whose md5 differs or that were not retrieved
				for(Lib lib : newLibs){
					synchronized (libs) {
						// indexOf uses Lib.equals to pair a lib from the reply with one already in
						// the list.
						index = libs.indexOf(lib);
					}
					if(index >= 0){
						Lib oldLib = null;
						synchronized (libs) {
							oldLib = libs.get(index);
						}
						// A listed lib is kept only if it has an md5, that md5 equals the new one
						// and it was retrieved. Otherwise the new entry replaces it, so it is
						// downloaded again. Libs missing from the reply stay in the list.
						if((oldLib.getMd5() != null) && oldLib.getMd5().equals(lib.getMd5()) && oldLib.isRetrieved()){
							//same lib, do nothing
							continue;
						}
						else{
							synchronized (libs) {
								libs.set(index, lib);
							}
						}
					}
					else{
						synchronized (libs) {
							libs.add(lib);
						}
					}
				}
				// A non-empty list sets hasLibList, saves, broadcasts status 2 and starts the
				// per-lib downloads. An empty list fails with status 4.
				if(libs != null && !libs.isEmpty()){
					HSSLog.d("HSSLibraryManager", "got " + libs.size() + " libs");
					prefs.putBoolean("hasLibList", true);
					saveState();
					notifyStatusChanged(2);
					downloadNextLib();
				}
				else{
					running = false;
					HSSLog.e("HSSLibraryManager", "No libs to download -> error");
					prefs.putBoolean("hasLibList", false);
					notifyStatusChanged(4);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				running = false;
				prefs.putBoolean("hasLibList", false);
				notifyStatusChanged(4);
			}
		}
		else if(serviceRequestId == libDownloadRequestId){
			if(!CUtils.hash(data, "MD5").equals(currentLib.getMd5())){
				running = false;
				prefs.putBoolean("hasLibList", false);
				notifyStatusChanged(4);
			}
			else{
				CryptoManager.getInstance().saveFile(data, currentLib.getName());
				currentLib.setRetrieved(true);
				saveState();
				downloadNextLib();
			}
		}
	}

	@Override
	public void onHSSRequestError(int serviceRequestId, HSSError error) {
		// Any failure of the three tracked requests clears hasLibList, so the next launchLibs
		// fetches the list again.
		if((serviceRequestId == libsRequestId) || (serviceRequestId == libUrlRequestId)
			|| (serviceRequestId == libDownloadRequestId)){
			prefs.putBoolean("hasLibList", false);
			running = false;
			notifyStatusChanged(4);
		}
	}
	
	/**
	 * Being synchronized, together with the running check, stops a second call from starting a
	 * parallel run.
	 */
	final synchronized void launchLibs(){
		HSSLog.d("HSSLibraryManager", "launchLibs");
		if(running){
			HSSLog.w("HSSLibraryManager", "already running");
			return;
		}
		// The run goes ahead only when root detection passes and the device is not blocked.
		// Otherwise status 4 is sent and running stays false.
		if(SecurityManager.getInstance().handleRootDetection() && !SecurityManager.getInstance().isBlocked()){
			running = true;
			// Without a saved list, the run starts with a getLibs request and continues in
			// onHSSRequestComplete. With a saved list it goes straight to downloading.
			if(!hasLibList()){
				HSSLog.d("HSSLibraryManager", "will retrieve lib list");
				HashMap<String, String> headerEntries = new HashMap<String, String>();
				serviceRequests.registerListener(this); 
				libsRequestId = serviceRequests.addServiceRequest("libsReq", "hss-lite/device", XmlRequestBuilder.buildRequestXml("getLibs", null, null), headerEntries);
				return;
			}
			notifyStatusChanged(2);
			downloadNextLib();
		}
		else{
			HSSLog.e("HSSLibraryManager", "cannot launch download of libs");	
			notifyStatusChanged(4);
		}
	}
	
	/**
	 * Local certificates give true at once. Otherwise the result needs a loaded, non-empty list in
	 * which every lib is retrieved, plus the hasAllLibs pref. For example, three retrieved libs
	 * with hasAllLibs unset give false.
	 */
	final boolean hasAllLibs2(){
		if(HSSAgent.hasLocalCertificates()){
			return true;
		}
		if(libs == null || !loaded){
			return false;
		}
		synchronized (libs) {
			for(Lib lib : libs){
				if(!lib.isRetrieved())
					return false;
			}
		}
		HSSLog.d("HSSLibraryManager", "hasAllLibs() ? "+(prefs.getValueBool("hasAllLibs", false) && libs.size() > 0)+" count: "+libs.size());
		return (prefs.getValueBool("hasAllLibs", false) && libs.size() > 0);
	}
	
	final void addListener(LibraryStatusListener listener){
		listeners.add(listener);
	}
	
	private void notifyStatusChanged(int status){
		libraryStatus = status;
		// Listeners are copied first, so one can add or remove listeners inside its callback. An
		// exception from one listener does not stop the others.
		ArrayList<LibraryStatusListener> listenerCopy = new ArrayList<LibraryStatusListener>(listeners);
		HSSLog.d("HSSLibraryManager", "broadcast library status change to " + listenerCopy.size() + " listeners");
		for(LibraryStatusListener listener : listenerCopy){
			try{
				listener.onLibraryStatusChanged(status, null);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * When hasAllLibs2 says the libs should exist but the list is null or empty, loadState runs
	 * again. A null list still returns null on this call.
	 */
	private Lib findLib(String libName){
		if ((libs == null)){
			if (hasAllLibs2()){
				//we should have them - try and reload them
				loadState();
			}
			return null;
		}
		if (hasAllLibs2()){
			if (libs.isEmpty()){
				//if it is somehow empty and we should have them - try and reload them
				loadState();
			}
		}
		synchronized (libs) {
			for(Lib lib : libs){
				// The lib name is checked first, then the sob names of type 98 libs; the first
				// match in list order wins.
				if(lib.getName().equals(libName)){
					return lib;
				}
				if(lib.getType() == 98){
					if(lib.getSobNames() != null){
						String [] sobNames = lib.getSobNames();
						for(String name : sobNames){
							if(name.equals(libName)){
								return lib;
							}
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void onRequestStarted(int requestId, String name) {
		
	}

	@Override
	public void onRequestComplete(int requestId, byte[] data, String name, Header[] headers) {
		// When a download completes, type 2 libs are hashed from memory and stored in
		// CryptoManager. Other libs are hashed from the file named by the request and keep that
		// name as their path.
		if (requestId == this.libDownloadRequestId){
			String md5 = null;
			HSSLog.d("HSSLibraryManager", "download of lib " + currentLib.getName() + " completed");
			if (currentLib.getType() == 2){
				//compute md5 from data - no need to write it on disk
				md5 = CUtils.hash(data, "MD5");
			}
			else{
				try {
					md5 = CUtils.nMS(name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// On a mismatch the file is deleted and the run ends with status 4. On a match the lib
			// is marked retrieved and saved, this listener is unregistered, and downloadNextLib
			// registers it again if another download starts.
			if (!md5.equals(currentLib.getMd5())){
				HSSLog.e("HSSLibraryManager", "wront md5 for lib " + currentLib.getName());
				prefs.putBoolean("hasLibList", false);
				FileUtils.deleteFile(name);
				running = false;
				notifyStatusChanged(4);
			}
			else{
				if (currentLib.getType() == 2){
					HSSLog.d("HSSLibraryManager", "saving lib " + currentLib.getName() + " into crypto manager");
					CryptoManager.getInstance().saveFile(data, currentLib.getName());
				}
				else{
					//the lib is in the path
					currentLib.setPath(name);
				}
				currentLib.getType();
				//now set it on the lib object
				currentLib.setRetrieved(true);
				saveState();
				requestManager.unregisterStateChangeListener(this);
				downloadNextLib();
			}
		}
		
	}

	@Override
	public void onRequestError(int requestId, RequestErrors error, String message, byte[] data, Header[] headers) {
		// A failed download clears both list flags and saves them, so the next launch fetches the
		// list again. The server body is logged when there is one.
		if (requestId == this.libDownloadRequestId){
			HSSLog.e("HSSLibraryManager", "error downloading lib "+currentLib.getName()+" because of error "+error.name()+" : "+message);
			if (data != null){
				try {
					HSSLog.e("HSSLibraryManager", "response from server: " + new String(data));
				}
				catch(Exception ex){
					//ignore
				}
			}
			prefs.putBoolean("hasLibList", false);
			prefs.putBoolean("hasAllLibs", false);
			saveState();
			running = false;
			notifyStatusChanged(4);
		}
	}
}
