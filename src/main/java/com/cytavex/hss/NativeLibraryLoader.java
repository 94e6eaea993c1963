package com.cytavex.hss;

import android.content.Context;

final class NativeLibraryLoader {

	/**
	 * Util to load lgy native library from the application's native library directory
	 * 
	 * @param ctx_ Android Context to access the application info
	 * @param libName_ Library name to load
	 * @return true once the library was loaded
	 */
	public static boolean loadNativeLibrary(final Context ctx_, final String libName_) {
		// Builds the full path from the app's native library directory and the platform file name,
		// e.g. "foo" becomes ".../lib/libfoo.so" on Android.
		System.load(ctx_.getApplicationInfo().nativeLibraryDir+"/"+System.mapLibraryName(libName_));
		// Always true: a failed load throws from System.load instead of returning false.
		return true;
	}

}
