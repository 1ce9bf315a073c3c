/*
 * Drives MainActivity under Robolectric against a local attribution server. The server starts once
 * for the class on a free port, and each test points ServerConfig.baseUrl at it before building
 * the activity, so the client's requests go there. One test grants both permissions up front and
 * checks the count and the install answer. The other starts with no permissions and answers each
 * request as a user tapping Allow would.
 */
package com.galtario.flutterkymzz3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtario.flutterkymzz3.subsidiary.CountTest;
import com.pelnotec.xinstall.client.XInstallClientTest;
import com.pelnotec.xinstall.core.net.ServerConfig;
import com.pelnotec.xinstall.stubs.AttributionServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which setUp reads back.
        server = AttributionServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // baseUrl is static, so it is set before each test, ahead of any client request.
        ServerConfig.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        nu.pattern.OpenCV.loadLocally();
    }

    /** Answers each permission request that the activity makes as a user tapping Allow. */
    static void allowRequests(MainActivity activity) {
        ShadowActivity.PermissionsRequest handled = null;
        ShadowActivity.PermissionsRequest request;
        // Loops because answering the storage request makes the activity ask for phone state. It
        // stops when the last request is the one just handled, or when there is none.
        while ((request = shadowOf(activity).getLastRequestedPermission()) != null && request != handled) {
            handled = request;
            // Grants on the application as well, so later checks such as DeviceInfo's see the
            // permission as held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** Lets the main thread run until the client's install answer shows, and returns the screen's text. */
    static String awaitInstallAnswer(MainActivity activity) throws InterruptedException {
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Waits for the line that the requestInstall callback appends.
        XInstallClientTest.await(() -> text.getText().toString().contains("install: "));
        return text.getText().toString();
    }

    private static Intent intent(Application app, String image, String link) {
        // Both tests use threshold "3" and the given link; the image comes from drawDiscs.
        return new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_IMAGE, image)
                .putExtra(MainActivity.EXTRA_THRESHOLD, "3").setData(Uri.parse(link));
    }

    @Test
    public void countsAndShowsTheClientsAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted beforehand, so onCreate counts and starts the client
        // without making any request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The second argument matches the count expected later: 4 here, 2 in the next test.
        String image = CountTest.drawDiscs(app.getFilesDir(), 4, 12);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                intent(app, image, "flutterkymzz3://open?channelCode=qr&data=d1")).setup().get();
        String screen = awaitInstallAnswer(activity);
        // imgUrl must start with "/", an absolute path.
        assertTrue(screen, screen.contains("MyalgorithmSmallNmb num: 4\nimgUrl: /"));
        assertTrue(screen, screen.contains("pixel: 640*480"));
        // The link's channelCode=qr and data=d1 come back in the install parameters; with no saved
        // install id, the link was sent through handleInstallUri before requestInstall.
        assertTrue(screen, screen.contains("install: ") && screen.contains("channelCode=qr") && screen.contains("data=d1"));
    }

    @Test
    public void countsOnlyAfterStorageIsAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        String image = CountTest.drawDiscs(app.getFilesDir(), 2, 12);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                intent(app, image, "flutterkymzz3://open")).setup().get();
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Nothing shows before storage is answered, since count waits for that answer.
        assertTrue(text.getText().toString().isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(request.requestCode == MainActivity.STORAGE_CODE
                && request.requestedPermissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        allowRequests(activity);
        // The count appears only after allowRequests has answered the storage request.
        assertTrue(text.getText().toString(), text.getText().toString().contains("num: 2"));
    }
}
