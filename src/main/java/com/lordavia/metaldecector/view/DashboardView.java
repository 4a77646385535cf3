/*
 * Draws a semicircular-style gauge on its own canvas: the setters store the scale maximum, the
 * start angle, the header size and a clamped current value, and each calls invalidate so onDraw
 * repaints. onDraw derives the radius from the view's size, then draws a track arc, a filled value
 * arc, eleven ticks with three labels, a pointer and the unit header, reusing one Paint whose
 * style, width, colour and text size it switches between steps. The value is clamped when it is
 * set, so a later change of maximum does not touch the stored value.
 */
package com.lordavia.metaldecector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The detector's gauge: an arc scaled 0..max with ticks and labels, a pointer at the real-time
 * value and the unit as header. The arc starts at startAngle (canvas degrees, 0 at three o'clock,
 * clockwise) and is symmetric about the top, so 210 gives a 120° arc.
 */
public class DashboardView extends View {

    /**
     * Default scale maximum; labels read 0, 105 and 210 with it.
     */
    private int maxValue = 210;
    /**
     * Default start angle; with the sweep rule below it gives 2 * (270 - 210) = 120 degrees of
     * arc.
     */
    private int startAngle = 210;
    /**
     * Always within 0..maxValue as it stood when setRealTimeValue ran.
     */
    private float realTimeValue;
    private float headerTextSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public DashboardView(Context context) {
        this(context, null);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHeaderTextSize(14);
    }

    public void setHeaderTextSize(int sp) {
        headerTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
        invalidate();
    }

    /**
     * A maximum below 1 is taken as 1, so the scale never divides by zero.
     */
    public void setMaxValue(int max) {
        maxValue = Math.max(1, max);
        invalidate();
    }

    public void setStartAngle(int angle) {
        startAngle = angle;
        invalidate();
    }

    public void setRealTimeValue(float value) {
        // Clamped to the scale: with maxValue 210, a reading of 250 is stored as 210 and -3 as 0.
        realTimeValue = Math.max(0, Math.min(value, maxValue));
        invalidate();
    }

    /**
     * Sweep of the arc, symmetric about the top (270 in canvas degrees).
     */
    private float sweepAngle() {
        // Twice the distance from the start to the top. For example, 150 gives 240 and 90 gives a
        // full 360.
        float sweep = 2 * (270 - startAngle);
        // A start at or past the top (such as 270, which gives 0, or 300, which gives -60) falls
        // back to a 240-degree sweep.
        return sweep > 0 && sweep <= 360 ? sweep : 240;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float stroke = 8 * density;
        float cx = getWidth() / 2f;
        // The radius leaves room for the stroke and the header text. For example, a 600x400 view
        // at density 2 with a 28px header gives 200 - 16 - 28 = 156.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke - headerTextSize;
        // A view too small, or one not yet laid out, draws nothing.
        if (radius <= 0) {
            return;
        }
        float cy = getHeight() / 2f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float sweep = sweepAngle();
        // The value arc covers a share of the sweep in proportion to the value: 105 of 210 on a
        // 120-degree sweep gives 60 degrees.
        float valueSweep = sweep * realTimeValue / maxValue;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // The full track is drawn first in a translucent colour, so the opaque value arc drawn
        // next sits on top of it.
        paint.setColor(0x55FFFFFF);
        canvas.drawArc(arcRect, startAngle, sweep, false, paint);
        paint.setColor(Color.WHITE);
        canvas.drawArc(arcRect, startAngle, valueSweep, false, paint);

        // Ticks every tenth of the scale, labelled at both ends and the middle.
        paint.setStrokeWidth(density);
        // Ticks and labels keep the white colour set for the value arc, with text at 80% of the
        // header size.
        paint.setTextSize(headerTextSize * 0.8f);
        for (int i = 0; i <= 10; i++) {
            // Tick i sits at a tenth-step of the sweep from the start angle; with a 120-degree
            // sweep, i = 5 lands at 270, the top.
            double angle = Math.toRadians(startAngle + sweep * i / 10);
            float inner = radius - stroke - 6 * density;
            canvas.drawLine(cx + (float) Math.cos(angle) * (radius - stroke), cy + (float) Math.sin(angle) * (radius - stroke),
                    cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner, paint);
            if (i % 5 == 0) {
                // Integer division: with a maximum of 15, the middle label reads 7 rather than
                // 7.5.
                String label = String.valueOf(maxValue * i / 10);
                // Labels sit one header height inside the tick ends, and each is centred
                // horizontally on its angle by subtracting half its width.
                float textRadius = inner - headerTextSize;
                paint.setStyle(Paint.Style.FILL);
                // Text needs FILL style; the next line restores STROKE for the remaining ticks.
                canvas.drawText(label, cx + (float) Math.cos(angle) * textRadius - paint.measureText(label) / 2,
                        cy + (float) Math.sin(angle) * textRadius, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }

        // Pointer from the centre to the value.
        double pointer = Math.toRadians(startAngle + valueSweep);
        paint.setStrokeWidth(3 * density);
        // The pointer reaches 80% of the radius at the value's angle, so it stays inside the tick
        // ring.
        canvas.drawLine(cx, cy, cx + (float) Math.cos(pointer) * radius * 0.8f, cy + (float) Math.sin(pointer) * radius * 0.8f, paint);

        // Header: the unit, above the centre.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(headerTextSize);
        String header = "μT";
        // Centred horizontally and placed a third of the radius above the centre, with the y value
        // as the text baseline.
        canvas.drawText(header, cx - paint.measureText(header) / 2, cy - radius / 3, paint);
    }
}
