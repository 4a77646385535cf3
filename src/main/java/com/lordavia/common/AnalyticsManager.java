/*
 * Keeps one shared instance that holds the key provider. startAnalytics stores the provider and
 * pre-initialises UMConfigure. initAnalytics later reuses that same key and channel for the full
 * init, so the two calls must come in that order.
 */
package com.lordavia.common;

import android.app.Application;

import com.lordavia.analyze.FixedKeyProvider;
import com.umeng.commonsdk.UMConfigure;

/**
 * Starts the analytics SDK in two steps: a pre-start at process start that collects nothing, and
 * the real start once the user has agreed to the privacy policy.
 */
public class AnalyticsManager {
    private static final AnalyticsManager INSTANCE = new AnalyticsManager();
    /**
     * Set only by startAnalytics; both inits read the app key and channel from it, so the two
     * always match.
     */
    private FixedKeyProvider keyProvider;

    public static AnalyticsManager getInstance() {
        return INSTANCE;
    }

    public void startAnalytics(Application application, FixedKeyProvider provider) {
        keyProvider = provider;
        UMConfigure.preInit(application, provider.getAppKey(), provider.getChannel());
    }

    /** After consent. Does nothing before startAnalytics gave the key. */
    public void initAnalytics(Application application) {
        if (keyProvider == null) return;
        UMConfigure.init(application, keyProvider.getAppKey(), keyProvider.getChannel());
    }
}
