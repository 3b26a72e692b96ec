package com.pelnenix.util;

import android.util.Log;

/**
 * The app's error log, written to the Android log under the caller's tag.
 */
public class CCLogger {

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String method, String message, Throwable throwable) {
        Log.e(tag, method + ": " + message, throwable);
    }
}
