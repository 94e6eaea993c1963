package com.cytavex.tools.key;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Installs the application.key: the native library verifies it (signature, package, expiry)
 * before the agent starts.
 */
public class LgyKeyTool {
	/**
	 * Reads the key from the stream and installs it.
	 * @throws Exception when the key cannot be read or is refused
	 */
	public static void installFromStream(Context context, InputStream is) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// The whole key is read into memory. The stream is not closed here, so the caller closes
		// it.
		while ((n = is.read(buf)) > 0)
			os.write(buf, 0, n);
		// The package name goes with the key so the native check can match it to this application.
		int error = install_key(context.getPackageName(), os.toByteArray());
		if (error != 0)
			throw new Exception("application.key refused, error " + error);
	}

	/** Verifies and installs the key; 0 when installed, else the refusal code. */
	private static native int install_key(String packageName, byte[] key);
}
