package com.nornedor.audio.rt.utils;

import android.util.Log;

public class Logger {

    /**
     * The message is built with String.format, so args must match the format's conversions.
     */
    public static void log(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }
}
