/*
 * Runs install attribution requests on the inherited executor: install parameters with a timeout,
 * an install URI, wake-up parameters for a URI, and the Play install referrer. Install and wake-up
 * requests pair a task with a listener callback inside InstallRunnable; the URI and referrer tasks
 * run directly. Whether the Play Install Referrer library is on the classpath is checked once,
 * when the class loads, and createPlayReferrer returns null without it.
 */
package com.pelnotec.xinstall.client;

import android.content.Context;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.pelnotec.xinstall.core.PlayInstallReferrer;
import com.pelnotec.xinstall.core.client.task.InstallListenerCallback;
import com.pelnotec.xinstall.core.client.task.InstallTimeoutTask;
import com.pelnotec.xinstall.core.client.task.PlayReferrerTask;
import com.pelnotec.xinstall.core.client.task.UriInstallTask;
import com.pelnotec.xinstall.core.client.task.WakeUpCallback;
import com.pelnotec.xinstall.core.client.task.WakeUpTask;
import com.pelnotec.xinstall.core.config.ConfigData;
import com.pelnotec.xinstall.core.util.XLog;
import com.xinstall.listener.XInstallListener;
import com.xinstall.listener.XWakeUpListener;

public final class XInstallClient extends XInstallBase {

    /**
     * 是否存在 Play Install Referrer 库
     */
    private static boolean playReferrerAvailable;

    static {
        // Class.forName throws when the class is absent, and catching Throwable also covers
        // linkage errors, so the flag stays false. When the call returns, clazz is never null.
        try {
            Class<?> clazz = Class.forName("com.android.installreferrer.api.InstallReferrerClient");
            playReferrerAvailable = clazz != null;
        } catch (Throwable error) {
            playReferrerAvailable = false;
        }
    }

    /**
     * 创建 XInstallClient 对象
     */
    public XInstallClient(Context context, AppConfig config, ConfigData cachedConfig, ConfigStore storage) {
        super(context, config, cachedConfig, storage);
    }

    /**
     * 请求安装参数
     *
     * @param timeout  超时时间，小于等于 0 时取 10
     * @param listener 参数回调
     */
    public final void requestInstall(long timeout, XInstallListener listener) {
        // A zero or negative timeout becomes 10, and the same value goes to both the task and the
        // runnable.
        if (timeout <= 0) {
            timeout = 10L;
        }

        InstallTimeoutTask task = new InstallTimeoutTask(this, timeout);
        InstallListenerCallback callback = new InstallListenerCallback(listener);

        InstallRunnable runnable = new InstallRunnable(task, callback);
        runnable.timeout = timeout;
        executor.execute(runnable);
    }

    public final void handleInstallUri(Uri uri) {
        UriInstallTask task = new UriInstallTask(uri, this);
        executor.execute(task);
    }

    /**
     * 请求唤醒参数
     */
    public final void requestWakeUp(Uri uri, XWakeUpListener listener) {
        WakeUpTask task = new WakeUpTask(uri, this);
        WakeUpCallback callback = new WakeUpCallback(listener, uri, this);

        executor.execute(new InstallRunnable(task, callback));
    }

    public final PlayInstallReferrer createPlayReferrer() {
        // Returns null when the library was not found at class load, so callers must check for
        // null.
        if (!playReferrerAvailable) return null;

        PlayInstallReferrer referrer = new PlayInstallReferrer();
        Context applicationContext = context.getApplicationContext();
        if (XLog.debug) {
            XLog.log("PlayInstallReferrer setUp");
        }
        referrer.referrerClient = InstallReferrerClient.newBuilder(applicationContext).build();
        // startConnection is asynchronous: the referrer is returned before the connection is set
        // up, and its StateListener, bound to this referrer, receives the result.
        referrer.referrerClient.startConnection(referrer.new StateListener());
        return referrer;
    }

    public final void fetchPlayInstall() {
        PlayReferrerTask task = new PlayReferrerTask(this);
        executor.execute(task);
    }

}
