/* Stand-in for MPAndroidChart's LineChart (the library is not served by a registry here): a View
 * that draws the line of each data set in a window of x values, with a left value axis, bottom x
 * labels and a legend. Members keep the short names that LineChartPanel calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * Never drawn, unlike MPAndroidChart, which shows a right axis unless it is disabled.
     */
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private float visibleXRange = Float.MAX_VALUE;
    private float movedToX;
    private boolean touchEnabled = true;
    private boolean scaleEnabled = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** At most this many x units are shown at once. */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
    }

    /** The data changed: redraw. */
    public void t() {
        invalidate();
    }

    /** Scrolls so that the window starts at x (kept within the data). */
    public void Q(float x) {
        movedToX = x;
        invalidate();
    }

    /** The x of the first shown value: the scrolled-to x, kept so the window stays on the data. */
    private float lowestVisibleX() {
        float maxX = 0;
        if (data != null) {
            for (LineDataSet set : data.dataSets) {
                for (Entry e : set.entries) {
                    maxX = Math.max(maxX, e.x);
                }
            }
        }
        float range = Math.min(visibleXRange, maxX);
        return Math.max(0, Math.min(movedToX, maxX - range));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        float left = 36 * dp, top = 8 * dp, right = getWidth() - 8 * dp;
        float bottom = getHeight() - (legend.enabled ? 32 : 18) * dp;
        // With no data the view stays blank; MPAndroidChart draws its no-data text instead.
        if (right <= left || bottom <= top || data == null) {
            return;
        }
        float low = lowestVisibleX();
        float range = visibleXRange == Float.MAX_VALUE ? Math.max(1, data.j() - 1) : visibleXRange;
        // Unset bounds stay 0, so max becomes 0 + 1 and the axis runs from 0 to 1, with higher
        // values clamped to the top edge; MPAndroidChart fits an unset bound to the data.
        float min = axisLeft.axisMinimum, max = axisLeft.axisMaximum > min ? axisLeft.axisMaximum : min + 1;
        // Value axis: labels and grid lines, evenly spaced.
        paint.setTextSize(axisLeft.textSize * dp);
        paint.setStrokeWidth(1);
        int labels = Math.max(2, axisLeft.labelCount);
        for (int i = 0; i < labels; i++) {
            float value = min + (max - min) * i / (labels - 1);
            float y = bottom - (bottom - top) * i / (labels - 1);
            if (axisLeft.drawGridLines) {
                paint.setColor(0x40FFFFFF & axisLeft.axisLineColor);
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(axisLeft.textColor);
            canvas.drawText(String.valueOf(Math.round(value)), 2 * dp, y + 4 * dp, paint);
        }
        paint.setColor(axisLeft.axisLineColor);
        // Drawn whatever drawAxisLine and enabled say, where MPAndroidChart hides a disabled axis
        // or its line.
        canvas.drawLine(left, top, left, bottom, paint);
        // X labels every other granularity step, so that time labels don't overlap.
        paint.setTextSize(xAxis.textSize * dp);
        paint.setColor(xAxis.textColor);
        float step = Math.max(xAxis.granularity, range / 4);
        for (float x = (float) Math.ceil(low); x <= low + range; x += step) {
            float px = left + (right - left) * (x - low) / range;
            String text = xAxis.valueFormatter.getFormattedValue(x);
            canvas.drawText(text, px - paint.measureText(text) / 2, bottom + 12 * dp, paint);
        }
        // Lines: the points in the window joined in order.
        paint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : data.dataSets) {
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.entries) {
                if (e.x < low - 1 || e.x > low + range + 1) {
                    continue;
                }
                float px = left + (right - left) * (e.x - low) / range;
                float py = bottom - (bottom - top) * (Math.min(Math.max(e.y, min), max) - min) / (max - min);
                if (first) {
                    path.moveTo(px, py);
                    first = false;
                } else {
                    path.lineTo(px, py);
                }
            }
            paint.setColor(set.color);
            paint.setStrokeWidth(set.lineWidth * dp);
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
        paint.setStyle(Paint.Style.FILL);
        // Legend: a line sample and the label of each data set.
        if (legend.enabled) {
            paint.setTextSize(legend.textSize * dp);
            float x = left, y = getHeight() - 6 * dp;
            for (LineDataSet set : data.dataSets) {
                paint.setColor(set.color);
                paint.setStrokeWidth(2 * dp);
                canvas.drawLine(x, y - 3 * dp, x + legend.formSize * dp, y - 3 * dp, paint);
                x += (legend.formSize + 4) * dp;
                paint.setColor(legend.textColor);
                String label = set.label == null ? "" : set.label;
                canvas.drawText(label, x, y, paint);
                x += paint.measureText(label) + 12 * dp;
            }
        }
    }
}
