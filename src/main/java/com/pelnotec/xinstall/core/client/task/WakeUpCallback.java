/*
 * Hands a wake-up request's outcome to the listener in one call: the saved config's wakeUpParams
 * on success, or an empty map after a failure.
 */
package com.pelnotec.xinstall.core.client.task;

import android.net.Uri;

import com.pelnotec.xinstall.client.XInstallBase;
import com.pelnotec.xinstall.core.config.ConfigData;
import com.pelnotec.xinstall.core.util.XLog;
import com.xinstall.listener.XWakeUpListener;

import java.util.Collections;
import java.util.function.BiConsumer;

/**
 * Hands the wake-up parameters of the saved config to the caller's listener.
 */
public final class WakeUpCallback implements BiConsumer<ConfigData, Throwable> {

    private final XWakeUpListener listener;

    /**
     * The link and the client are kept only to name the link and the app key in the failure log.
     */
    private final Uri uri;

    private final XInstallBase client;

    public WakeUpCallback(XWakeUpListener listener, Uri uri, XInstallBase client) {
        this.listener = listener;
        this.uri = uri;
        this.client = client;
    }

    @Override
    public void accept(ConfigData data, Throwable error) {
        if (error != null) {
            // Logged regardless of XLog.debug.
            XLog.log("wake-up of " + uri + " for app " + client.getAppKey() + " failed: " + error);
        }
        // data is read only when error is null, so on failure the listener still gets a map
        // instead of a call on missing data.
        listener.onWakeUpFinish(error == null ? data.wakeUpParams : Collections.emptyMap());
    }
}
