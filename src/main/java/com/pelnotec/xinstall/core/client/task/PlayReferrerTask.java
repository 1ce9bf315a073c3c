/*
 * Reads the store's install referrer through a connection made by the client, waiting at most 10
 * seconds. A referrer that arrives is posted as the "referrer" field to the "referrer" action, and
 * ServerConfig.send saves the reply.
 */
package com.pelnotec.xinstall.core.client.task;

import com.pelnotec.xinstall.client.XInstallClient;
import com.pelnotec.xinstall.core.PlayInstallReferrer;
import com.pelnotec.xinstall.core.net.ServerConfig;
import com.pelnotec.xinstall.core.util.XLog;

/**
 * Reads Google Play's install referrer and, when there is one, reports it and saves the server's
 * answer.
 */
public final class PlayReferrerTask implements Runnable {

    private final XInstallClient client;

    public PlayReferrerTask(XInstallClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        PlayInstallReferrer referrer = client.createPlayReferrer();
        // With no connection, the task ends without any request.
        if (referrer == null) {
            return;
        }
        try {
            String installReferrer = referrer.awaitReferrer(10L);
            // A null referrer, as after a time-out or a disconnect, sends nothing.
            if (installReferrer != null) {
                ServerConfig.send(client, "referrer", "referrer", installReferrer, 10L);
            }
        } catch (Exception e) {
            XLog.log("install referrer not reported: " + e);
        }
    }
}
