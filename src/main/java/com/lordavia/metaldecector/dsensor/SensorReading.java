/*
 * Plain holder pairing a sensor type with its values; the array is stored as given, not copied.
 */
package com.lordavia.metaldecector.dsensor;

/**
 * A processed reading: for the 3D compass (type 3) values[0] is the heading in radians, -π..π,
 * 0 at north and positive toward east.
 */
public class SensorReading {
    public int sensorType;
    public float[] values;

    public SensorReading(int sensorType, float[] values) {
        this.sensorType = sensorType;
        this.values = values;
    }
}
