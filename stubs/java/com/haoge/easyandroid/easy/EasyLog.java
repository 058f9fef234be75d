// Stand-in for EasyAndroid's EasyLog (com.haoge.easyandroid.easy), written from this app's calls.
package com.haoge.easyandroid.easy;

import android.util.Log;

/** Logcat logger. The message is a format string when arguments follow it. */
public final class EasyLog {

    public static final EasyLog DEFAULT = new EasyLog();

    private static final String TAG = "EasyLog";

    public void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public void e(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    private static String format(String message, Object[] args) {
        return args.length == 0 ? message : String.format(message, args);
    }
}
