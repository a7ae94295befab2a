package com.wellaren.helper;

import android.util.Log;

/**
 * Writes an exception that the app catches and goes on from to the log.
 */
public final class ErrorLogger {
    private static final String TAG = "WellaRen";

    private ErrorLogger() {
    }

    public static void log(Exception e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
