/*
 * Drives the app's real screens under Robolectric against a server that ServerScreens starts once
 * for the class and stops after it. Each test opens MainActivity or SplashActivity, keeps its
 * controller in screen so closeScreen can destroy it, advances the main looper's clock with
 * runFor, and checks the ad views, dialogs, started activities or the "metaldec" preferences left
 * afterwards. FreshEventBus is applied to every test as a rule. One test makes an account VIP
 * through the server's admin calls and forces the Rx schedulers to run in order, resetting them
 * before it ends.
 */
package com.lordavia.ad;

import org.junit.Rule;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import com.lordavia.commonapi.util.FreshEventBus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordavia.ad.strategy.AdsConfig;
import com.lordavia.commonapi.UserManager;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.commonui.ServerScreens;
import com.lordavia.metaldecector.MainActivity;
import com.lordavia.metaldecector.net.ApiManager;
import com.lordavia.metaldecector.SplashActivity;
import com.lordavia.metaldetector.cn.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The app's own ad positions on its screens, with the SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
    @Rule
    public final FreshEventBus freshEventBus = new FreshEventBus();

    @BeforeClass
    public static void startServer() throws Exception {
        ServerScreens.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerScreens.stop();
    }

    private static View findText(View view, String text) {
        // Depth-first search for the first TextView whose text equals the given string; null when
        // none matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void runFor(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due,
        // so delays and timers fire without real waiting.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private ActivityController<? extends Activity> screen;

    /**
     * Destroyed after the test, so its receivers leave the app-wide broadcast managers.
     */
    @After
    public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
    }

    /**
     * Stores the controller in screen before anything can fail, so closeScreen still destroys the
     * activity.
     */
    private MainActivity mainActivity() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screen = main;
        // Lets the start-up work posted by the screen run.
        runFor(100);
        return main.get();
    }

    /**
     * Watches the reward video that the last dialog's "watch an ad" button starts, to its end,
     * then closes it.
     */
    private static void watchRewardVideo() {
        // Works on whichever dialog was created last, so the reward dialog has to be the newest
        // one when this is called.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_look_ad).performClick();
        runFor(100);
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video.isShowing());
        // Fifteen seconds of looper time, for the video to run to its end before it is closed.
        runFor(15000);
        // The video's close control is the view whose text is "×".
        findText(video.getWindow().getDecorView(), "×").performClick();
        runFor(100);
    }

    @Test
    public void mainBannerShowsInMainActivity() {
        View banner = mainActivity().findViewById(R.id.lv_ads);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(findText(banner, "Ad"));
    }

    @Test
    public void aFetchedConfigHidesTheBannerForAVip() throws Exception {
        ServerScreens.setUpClient();
        // Creates a product "m1" priced 990 with a validity period of 30 through the admin
        // endpoint.
        ServerScreens.admin("/admin/products", "{\"commodity_id\":\"m1\",\"name\":\"Month\",\"price\":990,\"validity_period\":30}");
        ServerScreens.signUp();
        UserManager account = ApiManager.getAccount();
        // Orders one "m1" and keeps the order's out_trade_no for the paid mark and the purchase
        // check.
        String order = ServerScreens.call(() -> account.requestPayOrder("[{\"goods\":{\"id\":\"m1\"},\"goods_count\":1}]", 0)).getData().getOut_trade_no();
        ServerScreens.admin("/admin/orders/" + order + "/paid", "");
        // The purchase JSON carries the order number as developerPayload, with a placeholder
        // signature.
        ServerScreens.call(() -> account.verifyPurchase("{\"developerPayload\":\"" + order + "\"}", "sig", 0));
        ServerScreens.call(account::refreshUser);
        // The refreshed user must now be VIP before the screen is opened.
        assertTrue(account.isVip());
        // Its banner is not loaded; the config that MainFragment fetches hides the container.
        new File(CommonDialogManager.getConfigCachePath()).delete();
        // The screen's requests run in order, so the user's refreshes end before the config lands.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        try {
            View banner = mainActivity().findViewById(R.id.lv_ads);
            // Polls until the fetched config has hidden the banner container.
            ServerScreens.waitFor(() -> banner.getVisibility() == View.GONE);
        } finally {
            // Reset in finally, so the following tests get the default schedulers back even when
            // this one fails.
            RxJavaPlugins.reset();
            RxAndroidPlugins.reset();
        }
    }

    @Test
    public void settingPageShowsItsFeedAd() {
        MainActivity activity = mainActivity();
        // Opens the settings page from the main screen.
        activity.findViewById(R.id.ll_setting).performClick();
        runFor(100);
        View ad = activity.findViewById(R.id.setting_ads);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertNotNull(findText(ad, "Ad"));
    }

    @Test
    public void detectorRewardRestoresTheFreeTests() {
        MainActivity activity = mainActivity();
        // Zero free tests left, so the detector button leads to the reward offer.
        activity.getSharedPreferences("metaldec", 0).edit().putInt("KEY_TEST_FREE_COUNT", 0).apply();
        activity.findViewById(R.id.btn_main_elect).performClick();
        watchRewardVideo();
        // A watched reward sets the free count back to 2.
        assertEquals(2, activity.getSharedPreferences("metaldec", 0).getInt("KEY_TEST_FREE_COUNT", 0));
    }

    @Test
    public void compassRewardTakesALocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions granted on the application, so the compass can read a fix
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(121.5);
        // A last known GPS fix, so the location comes back without waiting for an update.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainActivity activity = mainActivity();
        // 0 sets the first-location flag back, so getting the location goes through the reward
        // offer.
        activity.getSharedPreferences("metaldec", 0).edit().putInt("KEY_FIRST_GET_LOCATION", 0).apply();
        activity.findViewById(R.id.ll_compass).performClick();
        runFor(100);
        activity.findViewById(R.id.tv_getLocation).performClick();
        watchRewardVideo();
        // After the reward and the location, the flag reads -1.
        assertEquals(-1, activity.getSharedPreferences("metaldec", 0).getInt("KEY_FIRST_GET_LOCATION", 0));
    }

    @Test
    public void splashLeavesForMainWhenItsAdNeverLoads() {
        // A splash config whose only display is a CMCC splash that never loads.
        String never = "{ads:[{position:'splash',strategy:{show:true,displays:[{adName:'cmcc',adType:'splash',unitId:'10003'}]}}]}";
        AdManager.getInstance().updateConfig(new Gson().fromJson(never, AdsConfig.class));
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        screen = splash;
        // Presses the positive button of the dialog the splash screen shows at start.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        runFor(3000);
        Activity activity = splash.get();
        // After 3 seconds the splash screen is still waiting and has started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        runFor(10000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // By 13 seconds it has given up on the ad and started MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
