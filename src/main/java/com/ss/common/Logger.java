package com.ss.common;

import android.util.Log;

public class Logger {

    public static boolean shouldLog = false;

    public static void d(String tag, String msg) {
        if (shouldLog) {
            Log.d(tag, msg);
        }
    }
}
