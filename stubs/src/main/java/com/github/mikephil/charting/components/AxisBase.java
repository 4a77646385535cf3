/* Stand-in for MPAndroidChart's AxisBase: range, line, grid and labels of an axis. Members keep
 * the short names that LineChartPanel calls. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    public int axisLineColor = 0xFF888888;
    public boolean drawAxisLine = true;
    public boolean drawGridLines = true;
    public float granularity = 1f;
    public float axisMinimum;
    public float axisMaximum;
    public int labelCount = 6;
    /**
     * Gives labels such as 3.0; MPAndroidChart's default axis formatter picks its decimals from
     * the axis range.
     */
    public ValueFormatter valueFormatter = new ValueFormatter() {};

    /** Axis line colour. */
    public void E(int color) {
        axisLineColor = color;
    }

    /** Axis maximum. */
    public void F(float max) {
        axisMaximum = max;
    }

    /** Axis minimum. */
    public void G(float min) {
        axisMinimum = min;
    }

    /** Draws the axis line or not. */
    public void H(boolean draw) {
        drawAxisLine = draw;
    }

    /** Draws grid lines at the labels or not. */
    public void I(boolean draw) {
        drawGridLines = draw;
    }

    /** Smallest step between labels. */
    public void J(float step) {
        granularity = step;
    }

    /** Number of labels; force is not kept. */
    public void L(int count, boolean force) {
        labelCount = count;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
