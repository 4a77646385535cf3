/* Stand-in for MPAndroidChart's ComponentBase: what every chart part (axis, legend, description)
 * shares. Members keep the short names that LineChartPanel calls. */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    public boolean enabled = true;
    public int textColor = 0xFF000000;
    public float textSize = 10f;

    /** Enables or hides this part. */
    public void g(boolean enabled) {
        this.enabled = enabled;
    }

    /** Text colour. */
    public void h(int color) {
        textColor = color;
    }

    /** Text size in dp. */
    public void i(float size) {
        textSize = size;
    }
}
