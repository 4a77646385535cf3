/*
 * Keeps one process-wide instance, set in onCreate, and counts started activities through
 * lifecycle callbacks it registers on itself. When the count falls to zero outside a configuration
 * change, the app is marked as backgrounded. The next activity to start clears that mark and, if
 * it is an AdBaseActivity, receives the resume hook. onSplashStart clears the mark from outside.
 * The ads switch is only a stored flag that others read.
 */
package com.lordavia.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lordavia.ad.analytics.AdAnalytics2;
import com.lordavia.analyze.AnalyticsDispatcher;
import com.lordavia.core.component.AdBaseActivity;

/**
 * Base application of the ad-supported apps. It holds the ads switch and watches the activities:
 * when the app comes back from the background, the activity that returns gets
 * {@link AdBaseActivity#showSplashOnResume()}, which shows the resume splash. The ads' events
 * go to the app's analytics.
 */
public class AdBaseApplication extends Application implements Application.ActivityLifecycleCallbacks, AdAnalytics2 {
    /**
     * Null until onCreate runs; CoreHelper treats a null instance as ads enabled.
     */
    private static AdBaseApplication instance;
    private boolean adsEnabled = true;
    private int startedActivities;
    private boolean inBackground;

    public static AdBaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    @Override
    public void logEvent(String action, String[]... keyValuePairs) {
        AnalyticsDispatcher.getInstance().logEvent(action, keyValuePairs);
    }

    /**
     * A splash is starting: the app is in the foreground, so no resume splash follows it.
     */
    public void onSplashStart() {
        inBackground = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // Example: pressing Home takes the count from 1 to 0 and sets the mark; on return the
        // count goes from 0 to 1 and the hook fires once. A cold start has the mark false, so the
        // first screen gets no hook.
        if (startedActivities == 1 && inBackground) {
            inBackground = false;
            if (activity instanceof AdBaseActivity) {
                ((AdBaseActivity) activity).showSplashOnResume();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // A configuration change restarts the activity without leaving the app.
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            inBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
