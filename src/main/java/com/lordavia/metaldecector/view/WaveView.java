/*
 * Draws rings that grow from the view's centre and fade out. While running, ticker reposts itself
 * every speed milliseconds and adds a wave each time. onDraw draws the live waves, drops any older
 * than duration, and schedules another redraw every 10 ms while any remain. The outer radius
 * defaults to maxRadiusRate of half the smaller side, unless setMaxRadius fixes it.
 */
package com.lordavia.metaldecector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WaveView extends View {

    private long lastWaveTime;
    private float initialRadius;
    private float maxRadius;
    /**
     * Set by setMaxRadius so that later size changes leave the explicit radius alone.
     */
    private boolean maxRadiusFixed;
    private long duration = 6000;
    private int speed = 1000;
    private float maxRadiusRate = 0.85f;
    private Interpolator interpolator;
    private Paint paint;
    private List<Wave> waves = new ArrayList<>();
    /**
     * stop only clears running, so the already-posted tick still fires once, sees the flag and
     * ends the loop.
     */
    private Runnable ticker = new Runnable() {
        public void run() {
            if (running) {
                spawnWave();
                postDelayed(ticker, speed);
            }
        }
    };
    private boolean running;

    private class Wave {

        private long startTime = System.currentTimeMillis();

        /**
         * Example: initial 0, max 100, linear interpolator, radius 25 gives progress 0.25 and
         * alpha 255 - 63.75, truncated to 191.
         */
        int alpha() {
            // progress is 0 at initialRadius and 1 at maxRadius, giving alpha 255 down to 0.
            float progress = (radius() - initialRadius) / (maxRadius - initialRadius);
            return (int) (255 - interpolator.getInterpolation(progress) * 255);
        }

        float radius() {
            // Elapsed time over duration. Example: 3000 ms into a 6000 ms duration gives 0.5, so
            // the radius is halfway between initial and max.
            float progress = (System.currentTimeMillis() - startTime) * 1.0f / duration;
            return initialRadius + interpolator.getInterpolation(progress) * (maxRadius - initialRadius);
        }
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveView(Context context) {
        super(context);
        init();
    }

    private void init() {
        interpolator = new LinearInterpolator();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private void spawnWave() {
        long now = System.currentTimeMillis();
        // Drops spawns closer together than speed. After stop then a quick start, the old pending
        // tick and the new one both keep running, and this check keeps them from doubling the
        // waves.
        if ((now - lastWaveTime) < speed) return;
        Wave wave = new Wave();
        waves.add(wave);
        // Restarts drawing, because onDraw stops scheduling redraws once the list is empty.
        invalidate();
        lastWaveTime = now;
    }

    public void start() {
        if (!running) {
            running = true;
            ticker.run();
        }
    }

    public void stop() {
        this.running = false;
    }

    protected void onDraw(Canvas canvas) {

        Iterator<Wave> iterator = waves.iterator();
        while (iterator.hasNext()) {
            Wave wave = iterator.next();
            float radius = wave.radius();
            // Each wave lives for duration ms; older waves are removed through the iterator, which
            // is safe during the loop.
            if (System.currentTimeMillis() - wave.startTime < duration) {
                paint.setAlpha(wave.alpha());
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
            } else {
                iterator.remove();
            }
        }
        if (waves.size() > 0) {
            postInvalidateDelayed(10);
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!maxRadiusFixed) {
            // Example: w = 400, h = 600 and rate 0.85 give 400 * 0.85 / 2 = 170.
            maxRadius = Math.min(w, h) * maxRadiusRate / 2;
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Read on every radius call, so it also changes the speed of waves already on screen.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInitialRadius(float radius) {
        this.initialRadius = radius;
    }

    /**
     * A null argument falls back to a linear interpolator, so radius and alpha never call through
     * null.
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        if (this.interpolator == null) {
            this.interpolator = new LinearInterpolator();
        }
    }

    public void setMaxRadius(float radius) {
        this.maxRadius = radius;
        maxRadiusFixed = true;
    }

    /**
     * Only read in onSizeChanged, so it takes effect at the next size change and not at all once
     * setMaxRadius was called.
     */
    public void setMaxRadiusRate(float maxRadiusRate) {
        this.maxRadiusRate = maxRadiusRate;
    }

    /**
     * Sets both the ticker period and the minimum gap that spawnWave enforces.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }
}
