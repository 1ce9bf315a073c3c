package com.pelnotec.xinstall.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.pelnotec.xinstall.core.config.ConfigData;
import com.pelnotec.xinstall.core.net.ServerConfig;
import com.pelnotec.xinstall.core.store.InstallIdStore;
import com.pelnotec.xinstall.core.util.ThreadPools;
import com.pelnotec.xinstall.stubs.AttributionServer;
import com.pelnotec.xinstall.stubs.StoreReferrerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The client's requests, against the stand-in attribution server on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class XInstallClientTest {
    private static HttpServer server;
    private Application app;
    private SharedPreferences preferences;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AttributionServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        ServerConfig.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("xinstall", Context.MODE_PRIVATE);
    }

    /** Builds the client as a caller does: over the preferences and the config they keep. */
    private XInstallClient client() {
        XInstallClient client = new XInstallClient(app, new AppConfig(),
                ConfigData.parse(preferences.getString("config_data", "")), new ConfigStore(preferences));
        client.setAppKey("key1");
        return client;
    }

    /** Lets the main thread run until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the client's executor has run everything handed to it. */
    private static void drain() throws InterruptedException {
        Future<?> done = ThreadPools.getExecutor().submit(() -> { });
        await(done::isDone);
    }

    @Test
    public void requestInstallSavesAndHandsOnTheParameters() throws Exception {
        AtomicReference<Map<String, String>> got = new AtomicReference<>();
        XInstallClient client = client();
        client.requestInstall(0, got::set);
        await(() -> got.get() != null);
        ConfigData saved = ConfigData.parse(preferences.getString("config_data", ""));
        assertEquals(saved.installParams, got.get());
        assertTrue(got.get().containsKey("channelCode"));
        assertNotNull(saved.installId);
        assertEquals("key1", saved.appId);
        assertEquals(saved.installId, InstallIdStore.getInstance(app).getInstallId("key1"));
    }

    @Test
    public void requestInstallWithoutServerHandsAnEmptyMap() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            ServerConfig.baseUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        AtomicReference<Map<String, String>> got = new AtomicReference<>();
        client().requestInstall(5, got::set);
        await(() -> got.get() != null);
        assertTrue(got.get().isEmpty());
    }

    @Test
    public void wakeUpHandsOnTheLinksData() throws Exception {
        AtomicReference<Map<String, String>> got = new AtomicReference<>();
        client().requestWakeUp(Uri.parse("flutterkymzz3://open?channelCode=ad7&data=page%3D2"), got::set);
        await(() -> got.get() != null);
        assertEquals("ad7", got.get().get("channelCode"));
        assertEquals("page=2", got.get().get("data"));
    }

    @Test
    public void installLinkIsReportedAndSaved() throws Exception {
        client().handleInstallUri(Uri.parse("flutterkymzz3://open?channelCode=mail&data=x1"));
        drain();
        ConfigData saved = ConfigData.parse(preferences.getString("config_data", ""));
        assertEquals("mail", saved.channelCode);
        assertEquals("x1", saved.installData);
    }

    @Test
    public void playReferrerIsReportedWhenTheStoreGivesOne() throws Exception {
        client().fetchPlayInstall();
        drain();
        assertFalse(preferences.contains("config_data"));

        StoreReferrerService.register(app, "channelCode=play&data=r9");
        XInstallClient client = client();
        client.fetchPlayInstall();
        AtomicReference<Map<String, String>> got = new AtomicReference<>();
        client.requestInstall(10, got::set);
        await(() -> got.get() != null);
        assertEquals("play", got.get().get("channelCode"));
        assertEquals("r9", got.get().get("data"));
    }

    @Test
    public void paramsSendTheCachedInstallId() {
        XInstallClient fresh = client();
        assertEquals(ServerConfig.baseUrl + "/xinstall/app/android/key1/install", fresh.buildUrl("install"));
        assertEquals("true", fresh.getParams().get("isx"));
        preferences.edit().putString("config_data", "{\"installId\":\"id42\"}").commit();
        Map<String, String> params = client().getParams();
        assertEquals("id42", params.get("installId"));
        assertEquals("false", params.get("isx"));
        assertEquals("Android", params.get("os"));
    }

    @Test
    public void saveConfigWritesOnlyAChange() {
        XInstallClient client = client();
        client.saveConfig("{\"installId\":\"id1\",\"channelCode\":\"c\"}");
        assertEquals("c", ConfigData.parse(preferences.getString("config_data", "")).channelCode);
        assertEquals("id1", InstallIdStore.getInstance(app).getInstallId("key1"));
        preferences.edit().remove("config_data").commit();
        client.saveConfig("{\"channelCode\":\"c\",\"installId\":\"id1\"}");
        client.saveConfig("");
        assertFalse(preferences.contains("config_data"));
        assertEquals("c", client.getCachedConfig().channelCode);
    }
}
