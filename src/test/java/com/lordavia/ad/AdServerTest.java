package com.lordavia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lordavia.server.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdServerTest {
    private static AppServer server;
    private static File log;

    @BeforeClass
    public static void startServer() throws Exception {
        log = File.createTempFile("ad-server", ".log");
        server = new AppServer(0, log.getPath());
        server.start();
        System.setProperty("lordavia.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("lordavia.server");
    }

    private static void admin(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        c.getInputStream().readAllBytes();
    }

    private static int requests(String path) throws Exception {
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return text.split(path, -1).length - 1;
    }

    private static boolean fetchAndWait(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean[] loaded = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] = true;
            }
        }, new IntentFilter(AdsConfigHelper.ACTION_CONFIGURATION_LOAD));
        int before = requests("get_ad_config");
        AdManager.getInstance().fetchServiceConfig(69, name);
        // Waits for the broadcast, or a little past the server's answer.
        for (int i = 0, after = 0; i < 100 && !loaded[0] && after < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (requests("get_ad_config") > before) after++;
        }
        return loaded[0];
    }

    @Test
    public void serverConfigReplacesTheAssetOneAndAFailedFetchKeepsIt() throws Exception {
        AdManager.init(RuntimeEnvironment.getApplication(), "config.json", "test", new CmccAdProvider());
        assertTrue(AdManager.getInstance().getStrategy("main_banner").isShow());
        assertFalse(fetchAndWait("no_such_config"));
        assertTrue(AdManager.getInstance().getStrategy("main_banner").isShow());

        admin("/admin/ad-config?name=huawei_freeProd", "{\"ads\":[{\"position\":\"main_banner\",\"strategy\":{\"show\":false}}]}");
        assertTrue(fetchAndWait("huawei_freeProd"));
        assertFalse(AdManager.getInstance().getStrategy("main_banner").isShow());
    }

    @Test
    public void cmccRegistrationStoresPushIdAndTidAndRenewsThemAfterADay() throws Exception {
        AdManager.init(RuntimeEnvironment.getApplication(), "config.json", "test", new CmccAdProvider());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SharedPreferences prefs = activity.getSharedPreferences("CMCCAD", Context.MODE_PRIVATE);
        CmccAdProvider.showCmccAd(activity, "13800138000");
        assertNotEquals("", com.lordavia.adcmcc.CmccAdProvider.getPushId(activity));
        assertTrue(prefs.contains("TID"));
        int asked = requests("get_jzts_pushid");

        CmccAdProvider.showCmccAd(activity, "13800138000");
        assertEquals(asked, requests("get_jzts_pushid"));

        prefs.edit().putLong("updataTime", System.currentTimeMillis() - 25 * 3600 * 1000L).apply();
        CmccAdProvider.showCmccAd(activity, "13800138000");
        assertEquals(asked + 1, requests("get_jzts_pushid"));
    }
}
