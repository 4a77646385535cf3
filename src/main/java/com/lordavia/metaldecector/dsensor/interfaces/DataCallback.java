/*
 * Single-method callback that SensorHelper calls once for each heading it computes.
 */
package com.lordavia.metaldecector.dsensor.interfaces;

import com.lordavia.metaldecector.dsensor.SensorReading;

/**
 * Receives the processed readings of SensorHelper, on the main thread.
 */
public interface DataCallback {
    void onResult(SensorReading sensorEvent);
}
