package com.cytavex.hss;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;

import com.cytavex.hss.handlers.HSSSecurityHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Application base class for handling automatic HSS initialization.
 */
public abstract class HSSApplication extends Application {

	/** A flag indicating whether we run in the main process */
	private boolean mainProcess = false;

	public HSSApplication() {
	}

	public abstract HSSParams getHSSParams();

	public abstract HSSSecurityHandler getHSSSecurityHandler();

	/**
	 * Get the current application.key. When this returns null, HSSApplication
	 * loads it from the assets.
	 * @return the contents of the application.key
	 */
	public abstract byte[] getLicense();

	/**
	 * Hook for subclasses; does nothing by default
	 * @param albumsValid flag passed by the caller
	 */
	public void hintOnListeningToDownloads(boolean albumsValid) {
	}

	/**
	 * Called when HSS was not initialized. Never called on secondary processes
	 * @param reason error code
	 */
	public abstract void onHSSInitializeFailed(int reason);

	/**
	 * Called when HSS initialization succeeded. Never called on secondary processes
	 */
	public abstract void onHSSInitialized();

	/**
	 * Initialization runs only in the main process. Secondary processes return early without
	 * calling either callback.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		boolean processOk = false;
		if (processInfos != null) {
			for (RunningAppProcessInfo processInfo : processInfos) {
				if (processInfo.pid == android.os.Process.myPid()) {
					// Records main-process status for this instance; the agent repeats the same
					// check on its own.
					if (processInfo.processName.equals(getPackageName()))
						processOk = mainProcess = true;
				}
			}
		}
		if (!processOk)
			return;
		byte[] license = getLicense();
		// When getLicense() returns null, the key is read from the "application.key" asset. If
		// that read fails, the result is null or a partial byte array, and initialize() reports
		// the failure.
		if (license == null) {
			InputStream is = null;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[128];
				is = getAssets().open("application.key");
				int read;
				// Stops on -1 at end of stream. A read returning 0 would also stop the loop early.
				while ((read = is.read(buffer)) > 0) {
					os.write(buffer, 0, read);
				}
				license = os.toByteArray();
			}
			catch (Exception ignored) {
			}
			finally {
				if (is != null) {
					try {
						is.close();
					}
					catch (Exception e) {
					}
				}
				try {
					os.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Exactly one of the two callbacks runs. On failure it receives the recorded reason, which
		// is -1 when no specific reason was set.
		if (HSSAgent.initialize(this, getHSSParams(), getHSSSecurityHandler(),
				license)) {
			onHSSInitialized();
		}
		else {
			onHSSInitializeFailed(HSSAgent.getInitializeFailedReason());
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
