package com.lordavia.metaldecector.dsensor.interfaces;

import com.lordavia.metaldecector.dsensor.SensorEvent2;

/**
 * Receives the processed readings of SensorHelper, on the main thread.
 */
public interface DataCallback {
    void onResult(SensorEvent2 sensorEvent);
}
