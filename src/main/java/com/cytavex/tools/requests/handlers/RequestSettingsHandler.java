package com.cytavex.tools.requests.handlers;

import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import java.util.HashMap;

/**
 * Settings for a Request or a set of Requests.
 * Some of the settings are per-request (connexion timeout, etc.), some are 
 * global to the whole app (class for fetching and editing cookies, data directory path).
 */
public abstract class RequestSettingsHandler {
	/**
	 * Support cookies ?
	 * @return true if the requests create/modify/use cookies to make the request
	 */
	public abstract boolean useCookieStore();
	
	/**
	 * @return A cookie store ready to use with an apache HTTP Client
	 */
	public abstract CookieStore getCookieStore();
	/**
	 * @return user credentials for HTTP authentication
	 */
	public abstract CredentialsProvider getCredentials();
	/**
	 * This method is called to save cookies initialized in #getCookieStore() (such as cookies got in the http response)
	 */
	public abstract void saveCookies();
	/**
	 * 
	 * @return custom headers that will be added to the request. May return a new instance every time
	 */
	public abstract HashMap<String, String> getCustomHeaders();
	/**
	 * What path to save the data ?
	 * @return The directory path where the request data should be saved
	 */
	public abstract String getDataDirPath();
	/**
	 * What to do if file already exists ?
	 * @return the choice made by the user if a file needs to be overridden
	 */
	public abstract RequestFilePolicies getExistingFilePolicy();
	/**
	 * Timeouts are in milliseconds.
	 */
	public abstract int getConnectionTimeout();
	/**
	 * Limits how long a read on a connected socket may wait.
	 */
	public abstract int getSocketTimeout();
	/**
	 * The number of attempts made after a failure.
	 */
	public abstract int getRetryCount();
	/**
	 * @return the user agent (mainly to distinguish HTTP traffic from other sources)
	 */
	public abstract String getUserAgent();
	/**
	 * the http client, possibly shared with other Requests if thread-safe
	 * @return
	 */
	public abstract DefaultHttpClient getHttpClient();
	/**
	 * the parameters used for the http client.
	 * @return
	 */
	public abstract HttpParams getHttpParams();
	/**
	 * get the ClientConnectionManager for the default HTTP client implementation.
	 * this is useless if a http client is overridden by using getHttpClient(), 
	 * @return
	 */
	public abstract ClientConnectionManager getClientConnectionManager();
	/**
	 * For space estimation, should stop if there is not enough user data left?
	 * @return
	 */
	public abstract boolean shouldEnsureSpaceBeforeStarting();
	/**
	 * keep response data in RAM or not
	 * @return
	 */
	public abstract boolean keepDataInMemory();
	/**
	 * for error responses, should getContent() return the data ?
	 * @return
	 */
	public abstract boolean getContentOnError();
	/**
	 * should we give the controller to redirect() and allow it to overide
	 * 
	 * @return
	 */
	public abstract boolean isRedirectListenerEnabled();
	/**
	 * Whether progress updates are delivered to listeners.
	 */
	public abstract boolean isProgressListenerEnabled();
	/**
	 * size of the data buffer
	 * @return
	 */
	public abstract int getBufferSize();
	/**
	 * apply a data processor
	 * @param contentType
	 * @return
	 */
	public abstract DataProcessor getDataProcessor(String contentType);
	
	/**
	 * should the data be processed on the fly ?
	 * @param requestToken 
	 * 
	 * @return
	 */
	public abstract boolean processDataOnTheFly(String requestToken);
}
