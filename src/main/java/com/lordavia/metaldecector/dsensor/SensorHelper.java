/*
 * Keeps the current SensorManager and listener in static fields, so each register drops the
 * previous registration first and unregister clears both. Any type other than 3 only unregisters.
 * The listener filters the gravity and magnetic vectors, builds a rotation matrix and turns it
 * into a heading along the top or back axis, chosen by tilt.
 */
package com.lordavia.metaldecector.dsensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.lordavia.metaldecector.dsensor.interfaces.DataCallback;

/**
 * One registration at a time of a processed sensor. Type 3, the 3D compass, combines the
 * accelerometer and the magnetometer: lying flat the heading is that of the device's top, held up
 * it is that of its back (where the camera looks). Readings are smoothed and delivered on the main
 * thread; without either sensor nothing is delivered.
 */
public class SensorHelper {

    public static final int TYPE_3D_COMPASS = 3;
    /**
     * Below this tilt from flat (or beyond its mirror), the device counts as lying flat.
     */
    private static final double FLAT_INCLINATION = 25;
    /**
     * Each reading moves the filtered value a quarter of the way: from 0 toward 40 it goes to 10,
     * then 17.5.
     */
    private static final float SMOOTHING = 0.25f;

    private static SensorManager sensorManager;
    private static SensorEventListener listener;

    public static void register(Context context, int type, final DataCallback callback) {
        unregister();
        if (type != TYPE_3D_COMPASS) {
            return;
        }
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer == null || magnetometer == null) {
            return;
        }
        listener = new SensorEventListener() {
            // Null until the first reading of that sensor, so no heading is produced before both
            // exist.
            private float[] gravity;
            private float[] geomagnetic;
            private final float[] rotation = new float[9];
            private final float[] orientation = new float[3];

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Only the accelerometer and the magnetometer are registered, so any other event
                // is the magnetic one.
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    gravity = smooth(gravity, event.values);
                } else {
                    geomagnetic = smooth(geomagnetic, event.values);
                }
                if (gravity == null || geomagnetic == null
                        || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                    return;
                }
                // rotation[8] is the cosine of the angle between the screen's normal and the sky.
                double inclination = Math.toDegrees(Math.acos(rotation[8]));
                float azimuth;
                // With the 25 degree limit, flat means below 25 or above 155 degrees, the latter
                // face down; held upright at about 90 degrees, the back axis is used.
                if (inclination < FLAT_INCLINATION || inclination > 180 - FLAT_INCLINATION) {
                    azimuth = SensorManager.getOrientation(rotation, orientation)[0];
                } else {
                    // The device's -Z axis in world coordinates (east, north) is -(R[2], R[5]).
                    azimuth = (float) Math.atan2(-rotation[2], -rotation[5]);
                }
                callback.onResult(new SensorReading(TYPE_3D_COMPASS, new float[]{azimuth}));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // Stored before registering, so unregister finds the manager that holds the listener.
        sensorManager = manager;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        manager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI, mainHandler);
        manager.registerListener(listener, magnetometer, SensorManager.SENSOR_DELAY_UI, mainHandler);
    }

    /**
     * Safe to call when nothing is registered.
     */
    public static void unregister() {
        if (sensorManager != null && listener != null) {
            sensorManager.unregisterListener(listener);
        }
        sensorManager = null;
        listener = null;
    }

    /**
     * Low-pass filter; the first reading is taken as it is.
     */
    private static float[] smooth(float[] previous, float[] values) {
        if (previous == null) {
            return values.clone();
        }
        for (int i = 0; i < previous.length; i++) {
            previous[i] += SMOOTHING * (values[i] - previous[i]);
        }
        return previous;
    }
}
