/*
 * Each method passes its tag and message straight to the matching android.util.Log call, with no
 * filtering, formatting or extra state.
 */
package com.samsung.android.scloud.backup.util;

import android.util.Log;

/**
 * The app's log, written through android.util.Log. f is for the lines that must always show,
 * so it writes at the INFO level.
 */
public final class LOG {

    private LOG() {}

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void f(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * t may be null.
     */
    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * priority is one of the android.util.Log level constants, such as Log.DEBUG, and is handed on
     * to Log.println.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
