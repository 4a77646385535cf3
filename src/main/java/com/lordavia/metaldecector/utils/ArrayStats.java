/*
 * Integer helpers over int arrays. Both start from values[0], so an empty array throws
 * ArrayIndexOutOfBoundsException.
 */
package com.lordavia.metaldecector.utils;

/**
 * Statistics over the per-axis sensor readings.
 */
public class ArrayStats {

    public static int max(int[] values) {
        int max = values[0];
        for (int value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    /**
     * Integer mean after dropping one smallest and one largest value; with fewer than three values
     * the plain mean. For three axes this is the median.
     */
    public static int trimmedAverage(int[] values) {
        int sum = 0;
        int min = values[0];
        int max = values[0];
        for (int value : values) {
            sum += value;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        if (values.length < 3) {
            return sum / values.length;
        }
        // Example: {3, 9, 5} gives (17 - 3 - 9) / 1 = 5; {4, 7} takes the branch above and gives
        // 11 / 2 = 5, truncated.
        return (sum - min - max) / (values.length - 2);
    }
}
