/*
 * Every method funnels into Log.d, Log.i, Log.w or Log.e behind the public static flag enabled,
 * which any code can change at run time. The many aliases only pick a level and a tag, and methods
 * without a tag use the fixed tag. debug and info wrap the message in String.valueOf, so a null
 * message logs as the text "null".
 */
package com.lordavia.commonapi.util;

import android.util.Log;

/**
 * Static wrapper over android.util.Log. Nothing is written while enabled is false.
 */
public class Logger {
    /**
     * Checked on every call, so setting it to false silences all levels at once.
     */
    public static boolean enabled = true;
    private static final String TAG = "Lordavia";

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, String.valueOf(msg));
    }

    public static void debugWithTag(String tag, String msg) {
        debug(tag, msg);
    }

    public static void d(String msg, Throwable t) {
        if (enabled) Log.d(TAG, msg, t);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        if (enabled) Log.w(TAG, msg);
    }

    public static void warn(String msg, Throwable t) {
        if (enabled) Log.w(TAG, msg, t);
    }

    public static void error(String msg) {
        if (enabled) Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable t) {
        error(TAG, msg, t);
    }

    public static void error(String tag, String msg, Throwable t) {
        if (enabled) Log.e(tag, msg, t);
    }

    public static void errorWithTag(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void errorWithThrowable(String msg, Throwable t) {
        error(TAG, msg, t);
    }

    /**
     * The aliases map to levels as follows: log goes to debug, logError to error and logMessage to
     * warn.
     */
    public static void log(String msg) {
        debug(TAG, msg);
    }

    public static void log(String msg, Throwable t) {
        d(msg, t);
    }

    public static void logError(String msg, Throwable t) {
        error(TAG, msg, t);
    }

    public static void logMessage(String msg, Throwable t) {
        warn(msg, t);
    }
}
