/*
 * Writes to logcat under the tag "XInstall"; log ignores debug, which callers check themselves.
 */
package com.pelnotec.xinstall.core.util;

import android.util.Log;

public final class XLog {

    /**
     * 是否输出调试日志
     */
    public static boolean debug = false;

    public static void log(String message) {
        Log.d("XInstall", message);
    }
}
