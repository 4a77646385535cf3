/*
 * Drives CommonDialogManager's start-up flow in Robolectric against the in-process AppServer that
 * ServerScreens starts. Each test posts a config or discount through the server's admin paths,
 * calls loadConfig, idles the main looper and then inspects the dialogs, fragments and started
 * intents this produced. setUp resets everything the manager keeps between runs: its cached config
 * and discount files, its static singleton, the update-dialog flag and the first-start flag. It
 * then builds a fresh activity and banner container. The io and main-thread schedulers are
 * trampoline for the whole class, so requests finish on the test thread before the assertions run.
 */
package com.lordavia.commonui;

import org.junit.Rule;
import com.lordavia.commonapi.util.FreshEventBus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lordavia.commonapi.CommonApi;
import com.google.gson.Gson;
import com.lordavia.commonapi.entiy.Discount;
import com.lordavia.commonapi.entiy.LoginingInfo;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonui.dialog.ConfirmDialog;
import com.lordavia.commonui.view.LoginPromptDialog;
import com.lordavia.commonui.view.NewUserDialog;
import com.lordavia.commonui.view.PhoneBindDialog;
import com.lordavia.commonui.vip.act.BeComeVipActivity;
import com.lordavia.core.helper.CoreHelper;
import com.lordavia.opensdk.core.login.entiy.LoginMode;
import com.lordavia.opensdk.core.login.entiy.LoginResult;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * CommonDialogManager's start-up prompts against the server stand-in, and the feedback popup.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonDialogManagerTest {
    /**
     * Resets LocalBroadcastManager around each test, so receivers from earlier tests' screens
     * don't react to this test's events.
     */
    @Rule
    public final FreshEventBus freshEventBus = new FreshEventBus();

    /**
     * Makes each logIn use a different QQ token, so every login is a distinct account; static, so
     * it keeps counting across the tests of this class.
     */
    private static int logins;
    private FragmentActivity activity;
    /**
     * Handed to loadConfig as the place for the discount countdown; the discount test reads
     * tv_countdown from it.
     */
    private FrameLayout bar;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerScreens.start();
        // Requests run and answer on the test's (main) thread.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @AfterClass
    public static void stopServer() {
        ServerScreens.stop();
        // Resetting both hooks restores the real schedulers for test classes that run later in the
        // same JVM.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Before
    public void setUp() throws Exception {
        ServerScreens.setUpClient();
        // Deleting both cache files makes loadConfig ask the server instead of reusing a config or
        // discount left by an earlier test.
        new File(CommonDialogManager.getConfigCachePath()).delete();
        new File(CommonDialogManager.getDiscountCachePath()).delete();
        // The private singleton is cleared, so the next getInstance builds a new manager instead
        // of returning the one from the previous test.
        Field instance = CommonDialogManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CommonDialogManager.updateDialogShowing = false;
        // Stored as false, so each test runs as a later start of the app rather than the first.
        LocalStore.getInstance().putBoolean("KEY_IS_FIRST_START_APP", false);
        FeedbackHelper.getInstance().setEmail("support@vendor.example").setPhone("000-00000000");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        bar = new FrameLayout(activity);
    }

    private void config(String json) throws Exception {
        // Stores the JSON as the server's config for this app's package, so the next loadConfig
        // receives it.
        ServerScreens.admin("POST", "/admin/config?app=" + activity.getPackageName(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void logIn() {
        LoginResult.ThreeLoginInfo qq = new LoginResult.ThreeLoginInfo(LoginMode.Mode.QQ).setQqAccessToken("qq" + (++logins));
        // Code 0 means the login succeeded; blockingFirst returns at once because the io scheduler
        // runs on the test thread.
        assertEquals(0, CommonApi.getUserManager().login(activity, new LoginingInfo(qq, 0, false)).blockingFirst().getCode());
    }

    private void loadConfig() {
        CommonDialogManager.getInstance().loadConfig(activity, bar);
        // Idling runs the main-thread work that loadConfig posted, so its dialogs are up before
        // the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionPromptsAnUpdateThatCannotBeDismissedWhenForced() throws Exception {
        // A version above the app's own with forces set; the checks below expect a dialog with
        // only the update button, and back must not close it.
        config("{\"verisonInfo\":{\"versionCode\":70,\"version\":\"7.0\",\"forces\":true}}");
        loadConfig();

        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.new_versiong_tip), text(dialog.getWindow().getDecorView(), R.id.title));
        assertEquals(activity.getString(R.string.new_versiong_msg_forces, "7.0"), text(dialog.getWindow().getDecorView(), R.id.message));
        assertEquals(activity.getString(R.string.go_new_version), text(dialog.getWindow().getDecorView(), R.id.yes));
        assertEquals(View.GONE, dialog.findViewById(R.id.no).getVisibility());

        dialog.findViewById(R.id.yes).performClick();
        // The update button starts a view intent, which Robolectric records instead of launching.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void serverDiscountShowsItsDialogAndCountdownAndBuysWithTheDiscount() throws Exception {
        config("{}");
        // Registers a discount for the ENTRY_ACTIVATE_APP timing; its eventContent title is what
        // the dialog is expected to show.
        ServerScreens.admin("POST", "/admin/discounts", ("{\"repTiming\":\"ENTRY_ACTIVATE_APP\",\"event\":{\"total_time\":600,\"interval\":60,"
                + "\"eventContent\":{\"title\":\"Half price\",\"product_name\":\"Year\",\"original_price\":\"60\",\"discount_price\":\"30\"}}}").getBytes(StandardCharsets.UTF_8));
        logIn();
        loadConfig();
        // Runs 300 ms of posted and delayed main-looper work, enough for the countdown text to be
        // set and the discount fragment to be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(text(bar, R.id.tv_countdown).startsWith("Limited-time offer ends in"));
        DialogFragment discount = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DISCOUNT");
        assertTrue(discount.getDialog().isShowing());
        assertEquals("Half price", text(discount.requireView(), R.id.discount_title));
        discount.requireView().findViewById(R.id.discount_buy).performClick();
        Intent vip = shadowOf(activity).getNextStartedActivity();
        assertEquals(BeComeVipActivity.class.getName(), vip.getComponent().getClassName());
        // This extra tells the purchase screen to apply the discount.
        assertTrue(vip.getBooleanExtra("EXTRA_DISCOUNT", false));
    }

    @Test
    public void aConfigErrorWithNoDataStillLeadsToTheStartupPrompts() throws Exception {
        // Saved so the finally block can restore the base URL that the client reads from this
        // property.
        String server = System.getProperty("lordavia.server");
        // The stand-in answers a path it does not know with an error code and no data.
        System.setProperty("lordavia.server", server + "config/unknown/");
        try {
            loadConfig();
        } finally {
            System.setProperty("lordavia.server", server);
        }
        // Even after the failed config request, the manager goes on to the login prompt for the
        // signed-out user.
        assertNotNull(showing(LoginPromptDialog.class));
    }

    private static Dialog showing(Class<? extends Dialog> type) {
        // Keeps the last matching dialog that is still showing, or null if none is;
        // getShownDialogs also lists dialogs that have since been closed.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) found = d;
        }
        return found;
    }

    @Test
    public void loggedOutUserIsAskedToLogInAndANewUserToBindAPhoneAndWelcomedOnOneStartOnly() throws Exception {
        config("{\"showPhoneBind\":true}");
        loadConfig();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginPromptDialog && login.isShowing());
        login.findViewById(R.id.yes).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith("LoginActivity"));

        // A brand-new signed-in user: the next load skips the login prompt and shows the
        // phone-bind and new-user dialogs.
        ServerScreens.signUp();
        loadConfig();
        assertNull(showing(LoginPromptDialog.class));
        assertNotNull(showing(PhoneBindDialog.class));
        // Confirms the welcome dialog, after which the next load must not show it again.
        showing(NewUserDialog.class).findViewById(R.id.yes).performClick();
        loadConfig();
        assertNull(showing(NewUserDialog.class));
    }

    private BeComeVipActivity closeVipScreen() {
        BeComeVipActivity vip = Robolectric.buildActivity(BeComeVipActivity.class).setup().get();
        vip.findViewById(R.id.close_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return vip;
    }

    @Test
    public void vipScreenStaysUnderAnUnlimitedDiscountAndClosesWhenDiscountsAreDisabled() {
        // total_time -1 is the unlimited case; the discount is written straight to the cache file
        // with lastGetTime set to now.
        Discount unlimited = new Gson().fromJson("{\"hasDiscounts\":true,\"event\":{\"total_time\":-1}}", Discount.class);
        unlimited.setLastGetTime(System.currentTimeMillis());
        JsonCache.writeObject(unlimited, CommonDialogManager.getDiscountCachePath());
        BeComeVipActivity vip = closeVipScreen();
        assertTrue(((DialogFragment) vip.getSupportFragmentManager().findFragmentByTag("DISCOUNT")).getDialog().isShowing());
        assertFalse(vip.isFinishing());

        // Switching the channel is what disables discounts here, so closing then finishes the
        // screen; finally restores the channel the other tests use.
        CoreHelper.setChannel("google_freeProd");
        try {
            assertTrue(closeVipScreen().isFinishing());
        } finally {
            CoreHelper.setChannel("huawei_freeProd");
        }
    }

    @Test
    public void feedbackPopupMailsAndDialsTheConfiguredContacts() {
        CommonDialogManager.showFeedbackPopup(activity);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        // Choosing a contact dismisses the popup.
        assertFalse(popup.isShowing());

        // Opened again because the first choice closed it.
        CommonDialogManager.showFeedbackPopup(activity);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:000-00000000", dial.getDataString());
    }
}
