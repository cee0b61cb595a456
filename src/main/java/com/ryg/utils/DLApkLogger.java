// Stands in for dynamic-load-apk's logger.
package com.ryg.utils;

import android.util.Log;

public class DLApkLogger {
    /**
     * False by default, so log does nothing until something sets this to true.
     */
    public static boolean isLogEnabled = false;

    public static void log(String msg) {
        if (isLogEnabled) Log.d("DLApk", msg);
    }
}
