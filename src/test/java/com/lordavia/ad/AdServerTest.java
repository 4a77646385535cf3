/*
 * Runs the ad client against the server that ServerScreens starts once for the class, and counts
 * the client's requests in the server's log. One test checks that a config fetched by name
 * replaces the one read from the config.json asset, and that a fetch ending without the load
 * broadcast leaves the asset values in place. The other checks that CmccAdProvider asks for a push
 * id once, keeps it with a TID in the CMCCAD preferences, and asks again only when the stored time
 * is over a day old.
 */
package com.lordavia.ad;

import static com.lordavia.commonui.ServerScreens.admin;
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
import com.lordavia.commonui.ServerScreens;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class AdServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerScreens.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerScreens.stop();
    }


    /**
     * Counts matches of path in the log, with path read as a regular expression. Split yields one
     * piece more than there are matches, and the limit -1 keeps a trailing empty piece, so "x
     * get_ad_config" gives 2 pieces and counts as 1 request.
     */
    private static int requests(String path) throws Exception {
        String text = ServerScreens.logText();
        return text.split(path, -1).length - 1;
    }

    /**
     * Registers the receiver before fetching, so a broadcast sent during the fetch is still
     * caught, then returns whether it came.
     */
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
            // Idling the main looper delivers a broadcast posted there. The loop stops after at
            // most 100 × 50 ms = 5 s, or five rounds after the request shows up in the log.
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

        // Seeds a config under that name which hides main_banner, so the next fetch visibly
        // changes the strategy.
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
        // Push-id requests so far; a second call within the day must add none.
        int asked = requests("get_jzts_pushid");

        CmccAdProvider.showCmccAd(activity, "13800138000");
        assertEquals(asked, requests("get_jzts_pushid"));

        // Backdates the stored time by 25 × 3600 × 1000 = 90,000,000 ms, which is 25 hours, so the
        // next call renews the push id.
        prefs.edit().putLong("updataTime", System.currentTimeMillis() - 25 * 3600 * 1000L).apply();
        CmccAdProvider.showCmccAd(activity, "13800138000");
        assertEquals(asked + 1, requests("get_jzts_pushid"));
    }
}
