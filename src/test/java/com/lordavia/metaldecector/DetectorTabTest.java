/*
 * Exercises the detector tab of MainActivity. Magnetometer readings drive the number, gauge,
 * chart, wave, vibration and alarm. A free-test counter in the metaldec preferences leads to
 * prompts once it reaches zero, and a discount countdown is fetched from a local test server.
 * Further tests cover the torch, mute and chart toggles and the login path from the prompt. setUp
 * builds the activity with a camera flash and one-second sound clips, finds the fragment tagged
 * mainFragment and registers a fake magnetometer. feed() pushes one reading, and the After method
 * clears the current user so login state never carries into the next test.
 */
package com.lordavia.metaldecector;

import org.junit.Rule;
import com.lordavia.commonapi.util.FreshEventBus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.gson.Gson;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.util.BroadcastUtils;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.commonui.ServerScreens;
import com.lordavia.commonui.account.act.EditUserActivity;
import com.lordavia.commonui.account.act.LoginActivity;
import com.lordavia.commonui.vip.act.BeComeVipActivity;
import com.lordavia.metaldetector.cn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The detector tab of MainActivity, fed through Robolectric's magnetometer.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorTabTest {
    @Rule
    public final FreshEventBus freshEventBus = new FreshEventBus();

    private MainActivity activity;
    private MainFragment fragment;
    private Sensor magnetometer;
    private ShadowSensorManager sensors;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Any sound resource plays as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("mainFragment");
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The magnetometer is registered before any test clicks the switch, and hasListener later
        // checks whether the fragment subscribed to it.
        sensors.addSensor(magnetometer);
        preferences = activity.getSharedPreferences("metaldec", Context.MODE_PRIVATE);
    }

    @After
    public void logOut() {
        CommonApi.getUserManager().clearCurrentUser();
    }

    private View view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void feed(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{x, y, z}).build());
    }

    private boolean alarmPlaying() {
        // alarmPlayer is a private fragment field read by reflection; the null check covers the
        // case where no player has been created yet.
        MediaPlayer alarm = ReflectionHelpers.getField(fragment, "alarmPlayer");
        return alarm != null && alarm.isPlaying();
    }

    @Test
    public void magnetometerDrivesNumberGaugeChartAndWarning() {
        // The chart's scale is the gauge maximum from the settings.
        assertEquals(210f, ((LineChart) view(R.id.lineChart)).getAxisLeft().axisMaximum, 0);
        // The first click opens the sensor, and the button text flips to close_frequency.
        view(R.id.btn_main_elect).performClick();
        assertEquals(activity.getString(R.string.close_frequency), text(R.id.tv_open));
        assertTrue(sensors.hasListener(fragment, magnetometer));
        // max 30 + median 20 = 50, under the warm limit of 55.
        for (int i = 0; i < 5; i++) {
            feed(10, -20, 30);
        }
        // The displayed value is the largest absolute component plus the median absolute
        // component. For (10, -20, 30) the absolute values are 10, 20 and 30, so the value is 30 +
        // 20.
        assertEquals("50", text(R.id.tv_shownum));
        assertEquals(50f, (float) ReflectionHelpers.getField(view(R.id.dashview_main_decetor), "realTimeValue"), 0);
        LineData chart = ReflectionHelpers.getField((LineChart) view(R.id.lineChart), "data");
        assertEquals(1, chart.j());
        // White text marks a reading below the warm limit.
        assertEquals(activity.getColor(R.color.white), ((TextView) view(R.id.tv_shownum)).getCurrentTextColor());

        // 60 + 50 = 110: warning colour, vibration and the alarm.
        feed(40, 50, -60);
        assertEquals("110", text(R.id.tv_shownum));
        assertEquals(activity.getColor(R.color.warm_limit), ((TextView) view(R.id.tv_shownum)).getCurrentTextColor());
        // The vibrator shadow reports the length of the last vibration; an over-limit reading is
        // expected to vibrate for 500 ms.
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(alarmPlaying());

        // 200 + 100 = 300, past the gauge maximum of 210: the gauge stops there, the wave runs fastest.
        feed(200, 100, 100);
        assertEquals(210f, (float) ReflectionHelpers.getField(view(R.id.dashview_main_decetor), "realTimeValue"), 0);
        // The wave view's private speed field is expected to hold 250 at this reading.
        assertEquals(250, (int) ReflectionHelpers.getField(view(R.id.wave_view), "speed"));

        // 1, 2, 3 gives 3 + 2 = 5, back under the limit, so the text turns white again and the
        // alarm stops.
        feed(1, 2, 3);
        assertEquals(activity.getColor(R.color.white), ((TextView) view(R.id.tv_shownum)).getCurrentTextColor());
        assertFalse(alarmPlaying());

        // The second click closes the sensor: the listener is removed, the number resets to 0 and
        // the button text returns to open_frequency.
        view(R.id.btn_main_elect).performClick();
        assertFalse(sensors.hasListener(fragment));
        assertEquals("0", text(R.id.tv_shownum));
        assertEquals(activity.getString(R.string.open_frequency), text(R.id.tv_open));
    }

    @Test
    public void freeTestsRunOutThenLoginOrVipOrAdPrompt() {
        // Two free starts, each costing one test.
        for (int i = 0; i < 2; i++) {
            view(R.id.btn_main_elect).performClick();
            view(R.id.btn_main_elect).performClick();
        }
        // Two opens leave the counter stored under KEY_TEST_FREE_COUNT at 0. The default of 2 in
        // getInt would only apply if the key had never been written.
        assertEquals(0, preferences.getInt("KEY_TEST_FREE_COUNT", 2));
        // A third open, with no tests left and no user, registers no listener and shows the login
        // dialog instead.
        view(R.id.btn_main_elect).performClick();
        assertFalse(sensors.hasListener(fragment));
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertEquals(activity.getString(R.string.login_get_frequency), ((TextView) login.findViewById(R.id.tv_vip_go)).getText().toString());
        // The dialog is closed so that the next prompt becomes the latest dialog.
        login.findViewById(R.id.close).performClick();

        // A logged-in non-VIP gets the VIP-or-ad prompt, whose rewarded ad gives the tests back.
        CommonApi.getUserManager().saveUser(new Gson().fromJson("{\"id\":\"7\",\"e_name\":\"Ann\"}", User2.class));
        // Idling runs any work posted by saveUser before the next click reads the user.
        shadowOf(Looper.getMainLooper()).idle();
        // The counter is forced back to 0 so the click goes straight to the prompt.
        preferences.edit().putInt("KEY_TEST_FREE_COUNT", 0).apply();
        view(R.id.btn_main_elect).performClick();
        Dialog vip = ShadowDialog.getLatestDialog();
        assertTrue(vip.isShowing());
        assertEquals(activity.getString(R.string.test_count_vip), ((TextView) vip.findViewById(R.id.tv_vip_go)).getText().toString());
        vip.findViewById(R.id.tv_look_ad).performClick();
        // Twenty seconds covers the rewarded-ad flow. Afterwards the counter is back at 2 and the
        // get_free_count toast is the latest one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(2, preferences.getInt("KEY_TEST_FREE_COUNT", 0));
        assertEquals(activity.getString(R.string.get_free_count), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDiscountCountdownShowsTicksOpensVipAndHides() throws Exception {
        // A local server runs for this test only. The finally block stops it and resets both Rx
        // scheduler hooks, so later tests get normal schedulers.
        ServerScreens.start();
        try {
            ServerScreens.setUpClient();
            // An admin request seeds a discount tied to app activation, with total_time 600 and
            // interval 60, for the tab to fetch.
            ServerScreens.admin("POST", "/admin/discounts", ("{\"repTiming\":\"ENTRY_ACTIVATE_APP\",\"event\":{\"total_time\":600,\"interval\":60,"
                    + "\"eventContent\":{\"title\":\"Half price\"}}}").getBytes(StandardCharsets.UTF_8));
            ServerScreens.signUp();
            // Deleting the cached config and storing false for the first-start flag make the new
            // activity fetch config again and not treat this launch as a first start.
            new File(CommonDialogManager.getConfigCachePath()).delete();
            LocalStore.getInstance().putBoolean("KEY_IS_FIRST_START_APP", false);
            // The tab's requests run in order on the main thread, so the user's refreshes end
            // before the discount is asked for.
            RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
            RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
            // The activity is rebuilt here because the one from setUp was created before the
            // trampoline schedulers were installed.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("mainFragment");
            // 200 ms lets the countdown show its first value.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(View.VISIBLE, view(R.id.countdown).getVisibility());
            String first = text(R.id.tv_countdown);
            // Two seconds later the text must differ, which shows the countdown is ticking.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(first.equals(text(R.id.tv_countdown)));

            view(R.id.countdown).performClick();
            // Clicking the countdown is expected to start BeComeVipActivity.
            assertEquals(BeComeVipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            // The hide action goes out through BroadcastUtils; idling delivers it, and the
            // countdown becomes GONE.
            BroadcastUtils.send(new Intent("ACTION_HIDDEN_COUNT_DOWN_VIEW"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, view(R.id.countdown).getVisibility());
        } finally {
            RxJavaPlugins.reset();
            RxAndroidPlugins.reset();
            ServerScreens.stop();
        }
    }

    @Test
    public void torchSoundAndChartButtonsToggle() {
        // The camera permission and a camera with id "0" let the torch button switch torch mode on
        // that camera, on and then off again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        view(R.id.btn_main_light).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        view(R.id.btn_main_light).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        // action_closeVoice flips sound_flag in the metaldec preferences; from its starting value
        // of true, one click stores false.
        view(R.id.action_closeVoice).performClick();
        assertFalse(preferences.getBoolean("sound_flag", true));
        // Muted, a reading over the warm limit plays no alarm.
        view(R.id.btn_main_elect).performClick();
        // 40, 50, -60 gives 60 + 50 = 110, over the warm limit of 55.
        feed(40, 50, -60);
        assertFalse(alarmPlaying());
        view(R.id.action_closeVoice).performClick();
        assertTrue(preferences.getBoolean("sound_flag", false));
        // Unmuted, the alarm waits for the next reading over the limit.
        assertFalse(alarmPlaying());
        feed(40, 50, -60);
        assertTrue(alarmPlaying());
        // The sound is muted, the sensor is stopped and the sound is unmuted. No alarm should then
        // be playing, because unmuting alone never starts one.
        view(R.id.action_closeVoice).performClick();
        view(R.id.btn_main_elect).performClick();
        view(R.id.action_closeVoice).performClick();
        assertFalse(alarmPlaying());

        // action_closeChart toggles the chart between GONE and VISIBLE.
        view(R.id.action_closeChart).performClick();
        assertEquals(View.GONE, view(R.id.lineChart).getVisibility());
        view(R.id.action_closeChart).performClick();
        assertEquals(View.VISIBLE, view(R.id.lineChart).getVisibility());
    }

    @Test
    public void loginPromptLeadsToLoginAndThePanelShowsTheName() throws Exception {
        ServerScreens.start();
        try {
            ServerScreens.setUpClient();
            // With no free tests and no user, the click shows the login prompt, and its tv_vip_go
            // button starts LoginActivity.
            preferences.edit().putInt("KEY_TEST_FREE_COUNT", 0).apply();
            view(R.id.btn_main_elect).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_vip_go).performClick();
            Intent toLogin = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

            // A new user registers with the code from the server's log, then logs in on that screen.
            String email = ServerScreens.signUp();
            // Logging out after signUp means the user ends up set by the login screen's own login.
            CommonApi.getUserManager().logout();
            // The login screen is built from the intent the prompt started, so it receives the
            // same extras.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
            ServerScreens.type(login, R.id.email_input, email);
            ServerScreens.type(login, R.id.password_input, "secret1");
            ServerScreens.tap(login, R.id.login_tv);
            // waitFor returns once the login screen is finishing, which marks a completed login.
            ServerScreens.waitFor(login::isFinishing);

            // A new user has no name until the nickname is set, as UserInfoActivity opens it.
            Intent nickname = new Intent().putExtra("type", 0).putExtra("value", "");
            EditUserActivity edit = Robolectric.buildActivity(EditUserActivity.class, nickname).setup().get();
            ServerScreens.type(edit, R.id.input, "Neo");
            ServerScreens.tap(edit, R.id.ok);
            ServerScreens.waitFor(edit::isFinishing);
            // The detector tab's user_name view shows the nickname once the edit screen has
            // finished.
            assertEquals("Neo", text(R.id.user_name));
        } finally {
            ServerScreens.stop();
        }
    }
}
