package com.cytavex.hss;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Java side of root detection: su binaries, root manager packages and test-keys builds.
 */
class RootChecker {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
			"/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/app/Superuser.apk" };
	private static final String[] ROOT_PACKAGES = { "eu.chainfire.supersu", "com.noshufou.android.su",
			"com.koushikdutta.superuser", "com.topjohnwu.magisk" };

	static boolean isRooted(Context context) {
		// Any one signal is enough: a test-keys build, an existing su path or an installed root
		// package.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
			return true;
		for (String path : SU_PATHS)
			if (new File(path).exists())
				return true;
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			for (String pkg : ROOT_PACKAGES) {
				try {
					// getPackageInfo throws when the package is absent, so reaching the return
					// means it is installed. A null context skips the package check.
					pm.getPackageInfo(pkg, 0);
					return true;
				}
				catch (Exception ignored) {
				}
			}
		}
		return false;
	}
}
