package com.pelnotec.xinstall.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * What the app declares for the client in its manifest: the app key, as the meta-data
 * "com.xinstall.APP_KEY".
 */
public final class AppInfo {

    public String appKey;

    private AppInfo(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                appKey = info.metaData.getString("com.xinstall.APP_KEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            XLog.log("no application info: " + e);
        }
    }

    public static AppInfo getInstance(Context context) {
        return new AppInfo(context);
    }
}
