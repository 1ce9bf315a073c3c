package com.pelnotec.xinstall.core.client.task;

import android.net.Uri;

import com.pelnotec.xinstall.client.XInstallBase;
import com.pelnotec.xinstall.core.config.ConfigData;
import com.pelnotec.xinstall.core.net.ServerConfig;

import java.util.concurrent.Callable;

/**
 * Sends the link that woke the app up and returns the saved config with its wake-up data.
 */
public final class WakeUpTask implements Callable<ConfigData> {

    private final Uri uri;

    private final XInstallBase client;

    public WakeUpTask(Uri uri, XInstallBase client) {
        this.uri = uri;
        this.client = client;
    }

    @Override
    public ConfigData call() throws Exception {
        ServerConfig.send(client, "wakeup", "uri", uri.toString(), 10L);
        return client.getCachedConfig();
    }
}
