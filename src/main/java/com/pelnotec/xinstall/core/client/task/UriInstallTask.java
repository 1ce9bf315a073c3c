/*
 * Posts the link's text as the "uri" field to the "uri" action, with a 10-second limit on
 * connecting and reading; ServerConfig.send saves the server's answer as the config.
 */
package com.pelnotec.xinstall.core.client.task;

import android.net.Uri;

import com.pelnotec.xinstall.client.XInstallBase;
import com.pelnotec.xinstall.core.net.ServerConfig;
import com.pelnotec.xinstall.core.util.XLog;

/**
 * Reports the link that the install came through and saves the server's answer.
 */
public final class UriInstallTask implements Runnable {

    private final Uri uri;

    private final XInstallBase client;

    public UriInstallTask(Uri uri, XInstallBase client) {
        this.uri = uri;
        this.client = client;
    }

    @Override
    public void run() {
        // Failures such as a non-200 answer are logged and swallowed, since run cannot throw
        // checked exceptions.
        try {
            ServerConfig.send(client, "uri", "uri", uri.toString(), 10L);
        } catch (Exception e) {
            XLog.log("install link not reported: " + e);
        }
    }
}
