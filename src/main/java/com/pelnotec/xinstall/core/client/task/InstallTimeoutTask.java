package com.pelnotec.xinstall.core.client.task;

import com.pelnotec.xinstall.client.XInstallBase;
import com.pelnotec.xinstall.core.config.ConfigData;
import com.pelnotec.xinstall.core.net.ServerConfig;

import java.util.concurrent.Callable;

/**
 * Asks the server for the install parameters, waiting at most timeout seconds, and returns the
 * saved config.
 */
public final class InstallTimeoutTask implements Callable<ConfigData> {

    private final XInstallBase client;

    private final long timeout;

    public InstallTimeoutTask(XInstallBase client, long timeout) {
        this.client = client;
        this.timeout = timeout;
    }

    @Override
    public ConfigData call() throws Exception {
        ServerConfig.send(client, "install", null, null, timeout);
        return client.getCachedConfig();
    }
}
