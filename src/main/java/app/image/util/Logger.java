/*
 * Sends log lines under ImageLoader.TAG through android.util.Log, with every public method passing
 * a level to logMessage. Debug lines are dropped unless setDebugEnabled(true) was called.
 */
package app.image.util;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

public final class Logger {

	/**
	 * volatile makes a flag change on one thread visible to logging calls on other threads.
	 */
	private static volatile boolean loggingEnabled = true;
	private static volatile boolean debugEnabled = false;

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}


	public static void error(String message, Object... args) {
		logMessage(Log.ERROR, null, message, args);
	}

	public static void info(String message, Object... args) {
		logMessage(Log.INFO, null, message, args);
	}

	public static void warn(String message, Object... args) {
		logMessage(Log.WARN, null, message, args);
	}

	public static void debug(String message, Object... args) {
		if (debugEnabled) {
			logMessage(Log.DEBUG, null, message, args);
		}
	}

	public static void logThrowable(Throwable throwable) {
		logMessage(Log.ERROR, throwable, null);
	}


	private static void logMessage(int logLevel, Throwable throwable, String message, Object... args) {
		if (!loggingEnabled) return;

		// Formatting runs only when args are given, so a message that contains a bare % and has no
		// args is printed unchanged.
		if (args.length > 0) {
			message = String.format(message, args);
		}

		if (throwable != null) {
			// logThrowable gives no message, so the throwable's own message heads the stack trace,
			// and a null message prints as "null".
			if (message == null) message = throwable.getMessage();
			message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(throwable));
		}

		Log.println(logLevel, ImageLoader.TAG, message);
	}

}
