/* Stand-in for MPAndroidChart's LineDataSet: the entries of one line and how it is drawn. Members
 * keep the short names that LineChartPanel calls. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    public enum Mode { CUBIC_BEZIER }

    public final List<Entry> entries = new ArrayList<>();
    public final String label;
    public int color = 0xFF000000;
    public float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        if (entries != null) {
            // The list is copied, so later changes to the caller's list don't reach the chart,
            // unlike MPAndroidChart, which keeps that list.
            this.entries.addAll(entries);
        }
        this.label = label;
    }

    /** Line colour. */
    public void T0(int color) {
        this.color = color;
    }

    /** Line width in pixels. */
    public void f1(float width) {
        lineWidth = width;
    }

    /** Number of entries. */
    public int J0() {
        return entries.size();
    }

    // Highlight, circle and value-text options: this stand-in draws neither circles nor values.
    public void e1(boolean enabled) {}
    public void j1(boolean enabled) {}
    public void i1(float radius) {}
    public void h1(int color) {}
    public void W0(float size) {}
    public void V0(int color) {}
    public void setMode(Mode mode) {}
    public void U0(boolean enabled) {}
    public void k1(boolean enabled) {}
}
