/* Stand-in for MPAndroidChart's Legend: a line sample and the data set's label, drawn at the
 * bottom left. Members keep the short names that LineChartPanel calls. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendOrientation { HORIZONTAL }
    public enum LegendHorizontalAlignment { LEFT }
    public enum LegendVerticalAlignment { BOTTOM }
    public enum LegendForm { LINE }

    public float formSize = 8f;

    /** Draws inside the chart or not (this stand-in always draws below it). */
    public void G(boolean inside) {}

    /** Size of the line sample in dp. */
    public void J(float size) {
        formSize = size;
    }

    public void setOrientation(LegendOrientation orientation) {}
    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {}
    public void setVerticalAlignment(LegendVerticalAlignment alignment) {}
    public void setForm(LegendForm form) {}
}
