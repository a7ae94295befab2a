package com.wellaren.helper;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be reached here: a tracked screen is logged by
 * its name.
 */
public final class Tracker {
    public static final String TAG = "Tracker";

    public void track(String name) {
        Log.i(TAG, name);
    }
}
