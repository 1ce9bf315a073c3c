package com.pelnotec.xinstall.core;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.pelnotec.xinstall.core.util.XLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One connection to the store's install referrer service. StateListener keeps the referrer that
 * the service gives, and awaitReferrer hands it to PlayReferrerTask.
 */
public final class PlayInstallReferrer {

    public InstallReferrerClient referrerClient;

    private volatile String referrer;

    private final CountDownLatch answered = new CountDownLatch(1);

    /**
     * Waits at most timeoutSeconds for the service's answer: the referrer, or null when there is
     * none.
     */
    public String awaitReferrer(long timeoutSeconds) throws InterruptedException {
        answered.await(timeoutSeconds, TimeUnit.SECONDS);
        return referrer;
    }

    public final class StateListener implements InstallReferrerStateListener {

        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                    referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                } catch (Exception e) {
                    XLog.log("install referrer unreadable: " + e);
                }
                referrerClient.endConnection();
            } else if (XLog.debug) {
                XLog.log("install referrer service answered " + responseCode);
            }
            answered.countDown();
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
            answered.countDown();
        }
    }
}
