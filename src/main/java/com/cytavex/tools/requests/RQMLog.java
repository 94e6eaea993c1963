package com.cytavex.tools.requests;

import android.util.Log;

/**
 * Logs class for RQM
 */
public class RQMLog {
    public static final int NO_LOG = 0;
    public static final int LOG_ERROR = 1;
    public static final int LOG_WARNING = 2;
    public static final int LOG_INFO = 3;
    public static final int LOG_DEBUG = 4;
    public static final int LOG_VERBOSE = 5;

    /**
     * Defaults to NO_LOG (0), so nothing is logged until setLogLevel is called.
     */
    private static int logLevel;

    /**
     * Set log level
     * @param level
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }
    /**
     * Log an error message
     *
     * @param tag     string to be used to separate logs
     * @param message message to be logged
     */
    public static void e(String tag, String message) {
        // Any level above NO_LOG enables errors; the other levels have no effect because i, w, d
        // and v do nothing.
        if(logLevel > NO_LOG) {
            Log.e(tag, message);
        }
    }

    /**
     * Info messages are discarded
     *
     * @param tag     string to be used to separate logs
     * @param message message to be logged
     */
    public static void i(String tag, String message) {
    }

    /**
     * Warning messages are discarded
     *
     * @param tag     string to be used to separate logs
     * @param message message to be logged
     */
    public static void w(String tag, String message) {
    }

    /**
     * Debug messages are discarded
     *
     * @param tag     string to be used to separate logs
     * @param message message to be logged
     */
    public static void d(String tag, String message) {
    }

    /**
     * Verbose messages are discarded
     *
     * @param tag     string to be used to separate logs
     * @param message message to be logged
     */
    public static void v(String tag, String message) {
    }
}
