/*
 * Base for ads that present themselves on an activity rather than in a container. load and display
 * only forward to loadAd and onBind, which subclasses fill in. isReady reports whether the ad can
 * be used or is spent. onDismiss marks the ad finished and tells every listener it closed.
 */
package com.lordavia.ad.base;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * An ad that shows itself over the activity (full-screen video, popup). load starts it; it ends
 * with onDismiss, which tells the listeners that it closed.
 */
public abstract class AdView extends IntermediateAd {
    protected Activity activity;
    protected String codeId;
    protected boolean closed;
    protected boolean finished;
    private final WeakReference<Activity> activityRef;

    public AdView(Activity activity, String unitId) {
        this.activity = activity;
        this.codeId = unitId;
        this.activityRef = new WeakReference<>(activity);
    }

    public void onBind() {
    }

    public void load() {
        loadAd();
    }

    public void loadAd() {
    }

    /**
     * Loaded, or done with (closed or finished), so a new ad may take its place.
     */
    public boolean isReady() {
        // For example, an ad that is not loaded and not closed but has finished after onDismiss
        // gives true.
        return isLoaded() || closed || finished;
    }

    public void display() {
        onBind();
    }

    public WeakReference<Activity> getActivityRef() {
        return activityRef;
    }

    public void onDismiss() {
        finished = true;
        if (listeners != null) {
            // Iterates over a copy, so a listener that removes itself while handling onClosed does
            // not disturb the loop.
            for (AdListener l : new ArrayList<>(listeners)) {
                l.onClosed();
            }
        }
    }
}
