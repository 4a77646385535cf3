/*
 * Covers the settings screen, the settings tab of MainActivity, the teen-mode switch and the help
 * tutorial. It checks that values persist in the metaldec preferences and in the system settings.
 * The helpers open either screen fresh, idle the main looper, find a footer button by climbing up
 * from a dialog's content view, and report whether the latest dialog is showing, which the limit
 * test uses to detect the interstitial. Several tests loop over a boolean to run the same steps on
 * both screens, so both screens must read and write the same preference keys.
 */
package com.lordavia.metaldecector;

import org.junit.Rule;
import com.lordavia.commonapi.util.FreshEventBus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.lordavia.ad.AdHostDelegate;
import com.lordavia.common.AppInitializer;
import com.lordavia.commonapi.entiy.Config;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.metaldecector.view.MySeekBar;
import com.lordavia.metaldetector.cn.R;
import com.lordavia.userdatacollection.core.utils.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The settings screen, the settings tab's teen mode and the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final FreshEventBus freshEventBus = new FreshEventBus();

    /**
     * The Robolectric application, shared by every helper, so preferences written through it are
     * seen by every activity built in the test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static SettingActivity openSettings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("metaldec", Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a footer button of the DialogPlus dialog that holds the given content view. */
    private static void footer(View content, int button) {
        View v = content;
        // The search climbs from the content view until an ancestor contains the button. If no
        // ancestor has it, the climb fails once the parent is no longer a View.
        while (v.findViewById(button) == null) {
            v = (View) v.getParent();
        }
        v.findViewById(button).performClick();
        idle();
    }

    private static boolean adShown() {
        Dialog ad = ShadowDialog.getLatestDialog();
        // Any showing latest dialog counts, so a dialog the test itself left open would also read
        // as an ad.
        return ad != null && ad.isShowing();
    }

    private static MainActivity openTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_setting).performClick();
        idle();
        return main;
    }

    @Test
    public void switchesKeepTheirValuesAcrossARestartInBothScreens() {
        int[] ids = {R.id.toggleButton_sound, R.id.toggleButton_light, R.id.toggleButton_shake};
        // Each pass flips every switch on one screen and then opens a new instance, expecting each
        // switch to be inverted. This shows the value was stored and not just kept in the old
        // view.
        for (boolean tab : new boolean[] {false, true}) {
            Activity screen = tab ? openTab() : openSettings();
            boolean[] was = new boolean[ids.length];
            for (int i = 0; i < ids.length; i++) {
                CompoundButton button = screen.findViewById(ids[i]);
                was[i] = button.isChecked();
                button.performClick();
            }
            Activity again = tab ? openTab() : openSettings();
            for (int i = 0; i < ids.length; i++) {
                assertEquals(!was[i], ((CompoundButton) again.findViewById(ids[i])).isChecked());
            }
        }
    }

    @Test
    public void limitDialogsSaveTheirValuesAndEveryThirdCloseShowsAnInterstitial() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_setting_Warmlimit).performClick();
        EditText limit = settings.findViewById(R.id.edit_setting_warmlimit);
        // 55 is the warm limit shown before any change.
        assertEquals("55", limit.getText().toString());
        limit.setText("80");
        footer(limit, R.id.btn_sure_limit);
        assertEquals(80, prefs().getInt("warm_limit", 0));

        settings.findViewById(R.id.tv_setting_Warmlimit).performClick();
        // An empty entry is saved as 55 instead of being rejected.
        limit.setText("");
        footer(limit, R.id.btn_sure_limit);
        assertEquals(55, prefs().getInt("warm_limit", 0));
        // Two dialogs have been closed so far with no ad, so the third close below is the one
        // expected to show it.
        assertFalse(adShown());

        settings.findViewById(R.id.tv_dash_max).performClick();
        MySeekBar max = settings.findViewById(R.id.my_seekbar);
        // Progress 21 matches the stored maximum of 210, and setting 30 saves 300, so each step of
        // the seek bar is worth ten.
        assertEquals(21, max.getProgress());
        max.setProgress(30);
        footer(max, R.id.btn_sure_limit);
        assertEquals(300, prefs().getInt("dash_max", 0));
        assertTrue(adShown());
    }

    @Test
    public void screenTimeoutIsWrittenAndShownChecked() {
        // The system timeout starts at 60000 so that the change to 30000 can be seen.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_standtime).performClick();
        // Choosing stand_time2 writes 30000 to the system setting and to the stand_time
        // preference.
        settings.findViewById(R.id.stand_time2).performClick();
        idle();
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(30000, prefs().getInt("stand_time", 0));

        settings.findViewById(R.id.tv_standtime).performClick();
        ImageView chosen = settings.findViewById(R.id.img_time2);
        // When the dialog is reopened, img_time2 carries the checked radio drawable, so the saved
        // choice is restored.
        assertEquals(R.drawable.ic_radio_button_checked, shadowOf(chosen.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void screenTimeoutOpensWithAnIdSavedByAnotherBuild() {
        for (boolean tab : new boolean[] {false, true}) {
            // A stand_time_id that is not an id of this build is planted before each screen opens.
            // The dialog must still open, and a new choice must overwrite it with img_time4's id.
            prefs().edit().putInt("stand_time_id", 0x7f000001).commit();
            Activity screen = tab ? openTab() : openSettings();
            screen.findViewById(R.id.tv_standtime).performClick();
            screen.findViewById(R.id.stand_time4).performClick();
            idle();
            assertEquals(R.id.img_time4, prefs().getInt("stand_time_id", 0));
        }
    }

    @Test
    public void mainScreenRotatedWithItsTabsOpenShowsTheDetectorAndTheTabsAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Both tabs are opened before recreate. Afterwards the detector gauge must be shown, and
        // the settings tab must still open with its rows visible.
        controller.get().findViewById(R.id.ll_compass).performClick();
        controller.get().findViewById(R.id.ll_setting).performClick();
        idle();
        MainActivity main = controller.recreate().get();
        idle();
        assertTrue(main.findViewById(R.id.dashview_main_decetor).isShown());
        main.findViewById(R.id.ll_setting).performClick();
        idle();
        assertTrue(main.findViewById(R.id.tv_standtime).isShown());
    }

    @Test
    public void accountAndPolicyRowsOpenLoginAndWebPages() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.user_info).performClick();
        // The class is matched by its name ending, since only the simple name LoginActivity is
        // checked.
        assertTrue(shadowOf(settings).getNextStartedActivity().getComponent().getClassName().endsWith("LoginActivity"));
        settings.findViewById(R.id.tv_user_agreement).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.tv_privacy_policy).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fills both password fields of the latest AlertDialog and confirms, then returns the dialog
     * so callers can check whether it stayed open.
     */
    private static AlertDialog passwordDialog(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwordInput)).setText(password);
        ((EditText) dialog.findViewById(R.id.passwordReInput)).setText(password);
        dialog.findViewById(R.id.confirmButton).performClick();
        return dialog;
    }

    @Test
    public void teenModeSetsAPasswordAndNeedsItToTurnOff() throws Exception {
        // A cached config with openDJ true and a current fetch time is written first.
        // CommonDialogManager's static instance is then cleared through reflection, so the manager
        // is created again instead of reused before AppInitializer.init runs.
        Config config = new Gson().fromJson("{\"pangrowthConfig\":{\"openDJ\":true}}", Config.class);
        config.setLastGetTime(System.currentTimeMillis());
        JsonCache.writeObject(config, CommonDialogManager.getConfigCachePath());
        Field instance = CommonDialogManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppInitializer.init((Application) app);
        try {
            switchTeenMode();
        } finally {
            // Clearing the ad host and deleting the cache file keep later tests from seeing the
            // state this test set up.
            AdHostDelegate.getInstance().setHost(null);
            new File(CommonDialogManager.getConfigCachePath()).delete();
        }
    }

    private void switchTeenMode() {
        MainActivity main = openTab();
        Switch teen = main.findViewById(R.id.teenager_sw);
        View drama = main.findViewById(R.id.cl_ad_video);

        teen.performClick();
        // The click alone does not turn the switch on; it stays off until a password has been set.
        assertFalse(teen.isChecked());
        passwordDialog("1234");
        assertTrue(teen.isChecked());
        assertEquals(View.GONE, drama.getVisibility());

        teen.performClick();
        // A wrong password keeps the switch on and the dialog open. Turning off asks for the
        // password only once, so the re-entry field is GONE.
        AlertDialog dialog = passwordDialog("0000");
        assertTrue(teen.isChecked() && dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.passwordReInput).getVisibility());
        passwordDialog("1234");
        assertFalse(teen.isChecked());
        // Teen mode hides cl_ad_video, and turning it off shows it again.
        assertEquals(View.VISIBLE, drama.getVisibility());
    }

    @Test
    public void feedbackRowOpensTheWechatCustomerService() {
        MainActivity main = openTab();
        main.findViewById(R.id.tv_feedback).performClick();
        // Without the WeChat app here, the service says so.
        assertEquals(main.getString(R.string.no_wx), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpRunsTheTutorialAndBackFinishes() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The tutorial's background animation is already running when setup returns.
        assertTrue(((AnimationDrawable) help.findViewById(R.id.img_tutorial).getBackground()).isRunning());
        Toolbar toolbar = help.findViewById(R.id.toolbar_help);
        // The toolbar's back button is found by its type among the toolbar's children and clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(help.isFinishing());
    }
}
