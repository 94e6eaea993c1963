/*
 * Supplies fixed settings for simple downloads: 10 s connect and 20 s read timeouts, 3 retries,
 * resuming existing files, a 4096-byte buffer, redirect listening on, and progress listening and
 * cookies off. The constructor looks up a user agent once per process and builds a pooled,
 * thread-safe connection manager with plain and SNI-enabled TLS schemes. getHttpClient then wraps
 * that manager in one lazily created client configured by getHttpParams.
 */
package com.cytavex.tools.requests.handlers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebView;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The default request settings handler.
 * Use this class if you just need to make simple downloads 
 * and don't need many extra settings.
 */
public class DefaultRequestSettingsHandler extends RequestSettingsHandler {
	private static final String logTag = "DefaultRequestSettingsHandler";
	
	/**
	 * Static, so it is shared by all instances; it stays null until a lookup in the main process
	 * succeeds or setUserAgent is called.
	 */
	private static String userAgent = null;
	private ThreadSafeClientConnManager connectionManager = null;
	
	public static final int DEFAULT_RETRY_COUNT = 3;
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10*1000;
	public static final int DEFAULT_SOCKET_TIMEOUT = 20*1000;
	
	/**
	 * Default constructor.
	 * 
	 * @param ctx The current context
	 * @param threadCount not used by this handler
	 */
	public DefaultRequestSettingsHandler(Context ctx, int threadCount) {
		// The threadCount argument is never read; the lookup runs only while no user agent is
		// known, so later instances reuse the first result.
		if (userAgent == null) {
			// request the user agent string via a WebView object, 
			// only when running in the application's main process

			boolean isInForeground = false;
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
			if (procs != null) {
				for (ActivityManager.RunningAppProcessInfo proc : procs) {
					// A match means the code runs in the process named after the package, the
					// app's main process; in any other process, or when the list is null, no
					// WebView is created and userAgent stays null.
					if (proc.pid == android.os.Process.myPid() && proc.processName.equals(ctx.getPackageName())) {
						isInForeground = true;
						break;
					}
				}
			}
			
			if (isInForeground) {
				try {
					// Any exception while creating the WebView or reading its settings falls back
					// to the generic agent string below.
					WebView wv = new WebView(ctx.getApplicationContext());
					userAgent = wv.getSettings().getUserAgentString();
					
				}
				catch (Exception exc) {
					// use our generic user agent string
					userAgent = "IDVIU/RequestManagementLibrary";
				}
			}
		}
		
		// This scheme registry is shared by all the Apache HTTP connections
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		
		// Port 80 is used for http URLs without an explicit port; this plain factory also retries
		// hosts made of four dotted numbers plus a suffix.
		Scheme httpScheme = new Scheme("http", new LgyPlainSocketFactory(), 80);
		// use a custom Socket Factory that allows us to enforce TLS SNI support
		// if available
        Scheme httpsScheme = new Scheme("https", new TlsSniSocketFactory(), 443);
        
        schemeRegistry.register(httpScheme);
        schemeRegistry.register(httpsScheme);
        
        // Pooled connections live at most 10 seconds; up to 20 are kept per route and 100 in
        // total.
        connectionManager = new ThreadSafeClientConnManager(schemeRegistry, 10, TimeUnit.SECONDS);
        connectionManager.setDefaultMaxPerRoute(20);
        connectionManager.setMaxTotal(100);
	}

	@Override
	public ClientConnectionManager getClientConnectionManager() {
		return connectionManager;
	}

	@Override
	public int getConnectionTimeout() {
		return DEFAULT_CONNECTION_TIMEOUT;
	}

	@Override
	public RequestFilePolicies getExistingFilePolicy() {
		return RequestFilePolicies.RESUME;
	}

	@Override
	public DefaultHttpClient getHttpClient() {
		// Only one client is made per handler, on the first call, from the params of that moment;
		// later user-agent changes don't reach it.
		if (httpClient == null)
			httpClient = new DefaultHttpClient(this.getClientConnectionManager(), this.getHttpParams());
		return httpClient;
	}

	@Override
	public synchronized HttpParams getHttpParams() {
		
		BasicHttpParams httpParams = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParams, getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(httpParams, getSocketTimeout());
		HttpProtocolParams.setUserAgent(httpParams, getUserAgent());
		
		return httpParams;
	}

	@Override
	public int getSocketTimeout() {
		return DEFAULT_SOCKET_TIMEOUT;
	}

	@Override
	public String getUserAgent() {
		return userAgent;
	}

	@Override
	public boolean useCookieStore() {
		return false;
	}

	@Override
	public void saveCookies() {
	}

	@Override
	public CookieStore getCookieStore() {
		// This class never assigns the protected field, so the result is null unless a subclass
		// sets it.
		return mBasicCookieStore;
	}

	public void setCredentials(String username, String password) {
		// Each call replaces the previous provider; ANY_HOST with port -1 applies the credentials
		// to every host and port. getCredentials returns null until this runs.
		mCredentialsProvider = new BasicCredentialsProvider();
		mCredentialsProvider.setCredentials(
                new AuthScope(AuthScope.ANY_HOST, -1),
                new UsernamePasswordCredentials(username, password));
	}
	
	@Override
	public CredentialsProvider getCredentials() {
		return mCredentialsProvider;
	}
	
	/**
	 * Writes the static field, so the change applies to every instance and to clients built
	 * afterwards.
	 */
	public void setUserAgent(String ua) {
		userAgent = ua;
	}
	
	@Override
	public HashMap<String, String> getCustomHeaders() {
		return null;
	}
	
	protected BasicCookieStore mBasicCookieStore = null;
	protected CredentialsProvider mCredentialsProvider = null;
	private DefaultHttpClient httpClient = null;

	@Override
	public boolean shouldEnsureSpaceBeforeStarting() {
		return true;
	}

	@Override
	public boolean keepDataInMemory() {
		return true;
	}

	@Override
	public boolean getContentOnError() {
		return true;
	}

	@Override
	public boolean isRedirectListenerEnabled() {
		return true;
	}

	@Override
	public boolean isProgressListenerEnabled() {
		return false;
	}

	@Override
	public int getBufferSize() {
		return 4096;
	}

	@Override
	public DataProcessor getDataProcessor(String contentType) {
		return null;
	}

	@Override
	public int getRetryCount() {
		return DEFAULT_RETRY_COUNT;
	}

	@Override
	public String getDataDirPath() {
		// Root of the primary external storage, not an app-private folder.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	@Override
	public boolean processDataOnTheFly(String requestToken) {
		return false;
	}
}
