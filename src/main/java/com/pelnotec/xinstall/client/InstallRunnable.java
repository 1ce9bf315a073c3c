package com.pelnotec.xinstall.client;

import android.os.Handler;
import android.os.Looper;

import com.pelnotec.xinstall.core.config.ConfigData;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Runs a request task on a thread of its own, waits for it at most timeout seconds, and hands
 * its config, or the failure or time-out, to the callback on the main thread.
 */
final class InstallRunnable implements Runnable {

    private final Callable<ConfigData> task;

    private final BiConsumer<ConfigData, Throwable> callback;

    /**
     * 等待任务的最长时间，单位秒
     */
    long timeout = 10L;

    InstallRunnable(Callable<ConfigData> task, BiConsumer<ConfigData, Throwable> callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    public void run() {
        FutureTask<ConfigData> future = new FutureTask<>(task);
        new Thread(future, "xinstall-request").start();
        ConfigData result = null;
        Throwable error = null;
        try {
            result = future.get(timeout, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            error = e.getCause();
        } catch (Exception e) {
            // A time-out or an interrupt: the request is abandoned.
            future.cancel(true);
            error = e;
        }
        ConfigData data = result;
        Throwable failure = error;
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(data, failure));
    }
}
