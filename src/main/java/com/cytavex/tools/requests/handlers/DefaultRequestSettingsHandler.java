package com.cytavex.tools.requests.handlers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebView;

import b.a.a.b.s;
import b.a.a.f.b_2;
import b.a.a.f.c.e;
import b.a.a.f.c.g;
import b.a.a.i.b.c_2;
import b.a.a.i.b.d_2;
import b.a.a.i.b.h;
import b.a.a.i.c.a.i;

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
	
	private static String userAgent = null;
	private i connectionManager = null;
	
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
		// The user agent is static, so it is resolved once per process and shared by every
		// instance.
		if (userAgent == null) {
			// request the user agent string via a WebView object, 
			// only when running in the application's main process

			boolean isInForeground = false;
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
			if (procs != null) {
				for (ActivityManager.RunningAppProcessInfo proc : procs) {
					// Both the pid and the process name must match, so secondary processes of the
					// same package are skipped and the user agent stays null there.
					if (proc.pid == android.os.Process.myPid() && proc.processName.equals(ctx.getPackageName())) {
						isInForeground = true;
						break;
					}
				}
			}
			
			if (isInForeground) {
				try {
					// The application context is used so the WebView does not hold on to the
					// caller's context.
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
		g schemeRegistry = new g();
		
		// Plain HTTP uses the custom factory so dotted-host lookup failures can be retried.
		e httpScheme = new e("http", new LgyPlainSocketFactory(), 80);
		// use a custom Socket Factory that allows us to enforce TLS SNI support
		// if available
        e httpsScheme = new e("https", new TlsSniSocketFactory(), 443);
        
        schemeRegistry.a(httpScheme);
        schemeRegistry.a(httpsScheme);
        
        // Pooled connections are kept alive for up to 10 seconds.
        connectionManager = new i(schemeRegistry, 10, TimeUnit.SECONDS);
        // The connection limits apply to every request sharing this manager.
        connectionManager.a(20);
        connectionManager.b(100);
	}

	@Override
	public b_2 getClientConnectionManager() {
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
	public h getHttpClient() {
		// Built lazily from the current params, so a setUserAgent call made after the first
		// request does not reach this client.
		if (httpClient == null)
			httpClient = new h(this.getClientConnectionManager(), this.getHttpParams());
		return httpClient;
	}

	@Override
	public synchronized b.a.a.l.g getHttpParams() {
		
		// A fresh parameter set is built on each call, so later changes to the timeouts or user
		// agent appear only in newly created clients.
		b.a.a.l.b_2 httpParams = new b.a.a.l.b_2();
		
		b.a.a.l.e.a(httpParams, getConnectionTimeout());
		b.a.a.l.e.b(httpParams, getSocketTimeout());
		b.a.a.l.i.b(httpParams, getUserAgent());
		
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
	public b.a.a.c.h getCookieStore() {
		// Always null unless a subclass assigns it, which matches useCookieStore returning false.
		return mBasicCookieStore;
	}

	public void setCredentials(String username, String password) {
		// Each call replaces the previous provider instead of adding to it.
		mCredentialsProvider = new d_2();
		mCredentialsProvider.a(
                new b.a.a.b.h(b.a.a.b.h.a, -1),
                new s(username, password));
	}
	
	@Override
	public b.a.a.c.i getCredentials() {
		return mCredentialsProvider;
	}
	
	public void setUserAgent(String ua) {
		// Changes the static value, so every instance and every later getHttpParams call sees it.
		userAgent = ua;
	}
	
	@Override
	public HashMap<String, String> getCustomHeaders() {
		return null;
	}
	
	protected c_2 mBasicCookieStore = null;
	protected b.a.a.c.i mCredentialsProvider = null;
	private h httpClient = null;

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
		// Points at the root of external storage, so writing there may require storage permission.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	@Override
	public boolean processDataOnTheFly(String requestToken) {
		return false;
	}
}
