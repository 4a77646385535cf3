/*
 * Drives the compass tab of MainActivity with synthetic sensor and location input and checks what
 * it draws. setUp builds the activity, adds fake accelerometer and magnetometer sensors to the
 * shadow sensor manager, taps the compass tab and idles the main looper, so the fragment tagged
 * compassFragment exists before any test touches it. heading() feeds repeated paired readings for
 * one angle, and images() reads back which drawables a row of ImageViews was built from, so the
 * tests can compare letters, digits and the degree sign. The location test runs the free lookup, a
 * moving fix, hiding, the login prompt and the rewarded ad in sequence, so its steps depend on
 * their order.
 */
package com.lordavia.metaldecector;

import org.junit.Rule;
import com.lordavia.commonapi.util.FreshEventBus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.metaldetector.cn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The compass tab of MainActivity: heading from Robolectric's accelerometer and magnetometer,
 * location from its location manager.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassTabTest {
    @Rule
    public final FreshEventBus freshEventBus = new FreshEventBus();

    private MainActivity activity;
    private CompassFragment fragment;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private LocationManager locations;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // Both sensors are registered before the compass tab is clicked, so they already exist
        // when the fragment is created.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        activity.findViewById(R.id.ll_compass).performClick();
        // Idling runs the fragment transaction posted by the click; without it findFragmentByTag
        // would still return null.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (CompassFragment) activity.getSupportFragmentManager().findFragmentByTag("compassFragment");
    }

    private View view(int id) {
        return fragment.requireView().findViewById(id);
    }

    /**
     * Lying flat, with the horizontal field at the given angle from the device's top.
     */
    private void heading(double degrees) {
        // The angle is negated and used as the direction of the horizontal field. For 90 degrees,
        // north is -π/2, giving x = 20·sin(-π/2) = -20 and y = 20·cos(-π/2) ≈ 0, with z = -40.
        // Gravity lies along z alone, so the device reads as flat.
        double north = Math.toRadians(-degrees);
        // Enough readings for the smoothing to settle.
        for (int i = 0; i < 40; i++) {
            // Each pass sends an accelerometer reading and then a magnetometer reading, so the two
            // always arrive as a pair.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer,
                    new float[]{(float) (20 * Math.sin(north)), (float) (20 * Math.cos(north)), -40}).build());
        }
        // Idling lets the UI updates posted from the sensor callbacks reach the views before the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Integer> images(int layout) {
        List<Integer> ids = new ArrayList<>();
        ViewGroup group = (ViewGroup) view(layout);
        for (int i = 0; i < group.getChildCount(); i++) {
            // getCreatedFromResId gives the drawable resource each child was made from, and the
            // list keeps the children's order. A child that is not an ImageView would throw
            // ClassCastException.
            ids.add(shadowOf(((ImageView) group.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return ids;
    }

    @Test
    public void headingShowsLettersDegreesAndTurnsThePointer() {
        heading(90);
        // 90 degrees gives the single letter e, and the angle row holds the digits 9 and 0
        // followed by the degree sign.
        assertEquals(List.of(R.drawable.e), images(R.id.layout_direction));
        assertEquals(List.of(R.drawable.number_9, R.drawable.number_0, R.drawable.degree), images(R.id.layout_angle));
        // The fragment's currentAngle field is read directly and kept, so the next heading can be
        // compared against it.
        int pointed = fragment.currentAngle;
        assertEquals(90, pointed);
        // Advancing the clock two seconds runs every task posted from the first heading before the
        // second heading begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        heading(225);
        // 225 degrees lies between south and west and is shown as two letters, s then w.
        assertEquals(List.of(R.drawable.s, R.drawable.w), images(R.id.layout_direction));
        assertNotEquals(pointed, fragment.currentAngle);
        // A non-null animation on the pointer shows that the turn to the new angle is animated and
        // not simply set.
        assertTrue(view(R.id.compass_pointer).getAnimation() != null);
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleShowsChineseLettersEastWestFirst() {
        // With the zh qualifier the letter drawables come from the _cn set; 135 degrees lies
        // between east and south.
        heading(135);
        assertEquals(List.of(R.drawable.e_cn, R.drawable.s_cn), images(R.id.layout_direction));
    }

    @Test
    public void locationLookupIsFreeOnceThenNeedsLoginOrAd() {
        // Both location permissions are granted and GPS is enabled, so the click takes the success
        // path that gpsOffSaysSo does not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.5);
        // These values give whole minutes: 0.5° is 30' and 0.25° is 15'. The negative longitude is
        // shown with W and the positive latitude with N.
        fix.setLongitude(-121.25);
        fix.setAccuracy(5);
        // The first click is expected to show this last known fix at once, without idling the
        // looper.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        view(R.id.tv_getLocation).performClick();
        TextView location = (TextView) view(R.id.textview_location);
        assertEquals("N 31°30'0\"    W 121°15'0\"", location.getText().toString());
        // A later fix moves the shown location; one while the bar is hidden leaves it hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location moved = new Location(fix);
        moved.setLatitude(-30.25);
        // Stamping the elapsed realtime after the three-second advance makes this fix later than
        // the first one.
        moved.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(moved);
        shadowOf(Looper.getMainLooper()).idle();
        // Latitude -30.25 becomes S 30°15', while the longitude line stays as before.
        assertEquals("S 30°15'0\"    W 121°15'0\"", location.getText().toString());
        // Hide, then ask again: a logged-out user is asked to log in.
        view(R.id.tv_getLocation).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The first fix is stamped again with the current clock before it is sent while the bar is
        // hidden.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, location.getVisibility());
        // This third click comes after the free lookup is spent, and no user is logged in, so the
        // login dialog appears instead of a location.
        view(R.id.tv_getLocation).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertEquals(activity.getString(R.string.login_get_frequency), ((TextView) login.findViewById(R.id.tv_vip_go)).getText().toString());
        // The rewarded ad allows one more lookup.
        login.findViewById(R.id.tv_look_ad).performClick();
        // Twenty seconds of idling lets the rewarded-ad flow finish on the main looper before the
        // location is expected to be visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.VISIBLE, location.getVisibility());
    }

    @Test
    public void gpsOffSaysSo() {
        // With GPS disabled the click shows the check_location toast, and the button's own text
        // changes to cannot_get_location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        view(R.id.tv_getLocation).performClick();
        assertEquals(activity.getString(R.string.check_location), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.cannot_get_location), ((TextView) view(R.id.tv_getLocation)).getText().toString());
    }
}
