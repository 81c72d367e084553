/*
 * Sends debug, error and info lines to Android's log only while logging is enabled; String.valueOf
 * prints a null message as the text null.
 */
package com.syledex;

import android.util.Log;

/**
 * The SDK's log, written only while {@link SyledexConfig#LogsEnabled} is set.
 */
public class SyledexLog {
    public static void d(String tag, String msg) {
        if (SyledexConfig.LogsEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (SyledexConfig.LogsEnabled) Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (SyledexConfig.LogsEnabled) Log.i(tag, String.valueOf(msg));
    }
}
