package com.galtario.flutterkymzz3;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnotec.xinstall.core.net.ServerConfig;
import com.pelnotec.xinstall.stubs.StoreReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Objects;

/**
 * Starts MainActivity under Robolectric, its host, and prints its screen. Not a test (surefire's
 * includes leave it out): mvn -q test -Dtest=MainRun -Dserver=http://127.0.0.1:PORT [-Dimage=PATH
 * -Dalgorithm=NAME -Dthreshold=Q -Dlink=URI -Dreferrer=TEXT].
 */
@RunWith(RobolectricTestRunner.class)
public class MainRun {

    @Test
    public void run() throws Exception {
        ServerConfig.baseUrl = Objects.requireNonNull(System.getProperty("server"), "-Dserver=http://127.0.0.1:PORT");
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("referrer") != null) {
            StoreReferrerService.register(app, System.getProperty("referrer"));
        }
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_IMAGE, System.getProperty("image"))
                .putExtra(MainActivity.EXTRA_ALGORITHM, System.getProperty("algorithm"))
                .putExtra(MainActivity.EXTRA_THRESHOLD, System.getProperty("threshold"));
        if (System.getProperty("link") != null) {
            intent.setData(Uri.parse(System.getProperty("link")));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainActivityTest.allowRequests(activity);
        System.out.println(MainActivityTest.awaitInstallAnswer(activity));
    }
}
