/*
 * Turns the outcome of an install request into exactly one listener call: the saved config's
 * installParams on success, or a logged error and an empty map on failure.
 */
package com.pelnotec.xinstall.core.client.task;

import com.pelnotec.xinstall.core.config.ConfigData;
import com.pelnotec.xinstall.core.util.XLog;
import com.xinstall.listener.XInstallListener;

import java.util.Collections;
import java.util.function.BiConsumer;

/**
 * Hands the install parameters of the saved config to the caller's listener.
 */
public final class InstallListenerCallback implements BiConsumer<ConfigData, Throwable> {

    private final XInstallListener listener;

    public InstallListenerCallback(XInstallListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(ConfigData data, Throwable error) {
        // Logged whether or not XLog.debug is set.
        if (error != null) {
            XLog.log("install parameters failed: " + error);
        }
        // data is read only when error is null, so a failed request still reaches the listener.
        listener.onInstallFinish(error == null ? data.installParams : Collections.emptyMap());
    }
}
