/*
 * Fetches the sensor service from the given context when constructed and keeps it for the life of
 * the instance.
 */
package com.lordavia.metaldecector.utils;

import android.content.Context;
import android.hardware.SensorManager;

/**
 * Holds the sensor service for shake detection. Constructing it registers nothing, so an instance
 * that is dropped leaves no listener behind.
 */
public class ShakeDetector {

    private final SensorManager sensorManager;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
}
