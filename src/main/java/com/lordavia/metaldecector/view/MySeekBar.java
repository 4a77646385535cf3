/*
 * A SeekBar whose progress maps to a gauge maximum in steps of ten and draws that figure above its
 * thumb. getProgress is overridden so every reader of the progress, including onDraw's label, sees
 * at least 1. Both overrides keep the synchronized modifier of the ProgressBar methods they
 * replace.
 */
package com.lordavia.metaldecector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * The settings' gauge-maximum bar: progress times ten is the gauge maximum, shown above the
 * thumb. Progress reads at least 1, so the maximum never becomes 0.
 */
public class MySeekBar extends SeekBar {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MySeekBar(Context context) {
        this(context, null);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    @Override
    public synchronized int getProgress() {
        // Progress 0 reads as 1, so the label shows 10 and the derived maximum stays at 10 or
        // more.
        return Math.max(1, super.getProgress());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getThumb() != null) {
            String label = String.valueOf(getProgress() * 10);
            // Thumb bounds are measured from the padded track start, so the left padding is added
            // before centring the text on the thumb.
            float x = getPaddingLeft() + getThumb().getBounds().centerX() - textPaint.measureText(label) / 2;
            // The baseline is set to the text size, so the label's glyphs fit inside the top of
            // the view.
            canvas.drawText(label, x, textPaint.getTextSize(), textPaint);
        }
    }
}
