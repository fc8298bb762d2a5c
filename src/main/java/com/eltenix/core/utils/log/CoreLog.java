/*
 * Static wrappers over android.util.Log at info, debug and error level.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

/**
 * The library's logging, over android.util.Log.
 */
public final class CoreLog {

    private CoreLog() {
    }

    /**
     * String.valueOf hands Log the text null for a null message instead of a null reference.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
