/*
 * Base class for one ad network. Every hook is a no-op and every factory returns null until a
 * subclass overrides it. Callers go through the create*Provider methods: most forward to one
 * create* method, while the native and reward ones try two in order and take the first non-null
 * result. setup runs initialize, init and start in that order, and release runs destroy.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.lordavia.ad.strategy.AdAppIds;

/**
 * One ad network. Its factories return null for the ad kinds it doesn't serve; AdManager then
 * falls back to its own placeholder classes.
 */
public abstract class AdProvider {
    /**
     * Created once with the provider and never replaced, so callers read and fill the same
     * instance.
     */
    private final AdAppIds appIds = new AdAppIds();
    /**
     * Written by both setProviderName and setEnabledAdNames, so whichever ran last decides what
     * getAdName returns.
     */
    private String adName;

    public AdAppIds getAppIds() {
        return appIds;
    }

    public String getAdName() {
        return adName;
    }

    protected void setProviderName(String name) {
        this.adName = name;
    }

    public void setEnabledAdNames(String names) {
        this.adName = names;
    }

    /**
     * Called with the app id and secret whenever the config is loaded.
     */
    public void setup(Application application, String... ids) {
        // The three steps always run in this order, with the same ids.
        initialize(application, ids);
        init(application, ids);
        start();
    }

    public void initialize(Application application, String... ids) {
    }

    public void init(Application application, String... ids) {
    }

    public void start() {
    }

    /**
     * Ends in destroy, so subclasses put their cleanup in destroy.
     */
    public void release() {
        destroy();
    }

    public void destroy() {
    }

    /**
     * Forwards to showPromo, which does nothing here.
     */
    public void showAdFromUrl(Activity activity, String url) {
        showPromo(activity, url);
    }

    public void showPromo(Activity activity, String url) {
    }

    public PlainAd createPlainAd(Context context, String unitId, String adType) {
        return null;
    }

    public FeedAd createFeedAd(Context context, String unitId, String adType) {
        return null;
    }

    public BannerAd createBannerAd(Context context, String unitId, String adType) {
        return null;
    }

    public SplashAd createSplashAd(Context context, String unitId) {
        return null;
    }

    public InterstitialAd createInterstitialAd(Context context, String unitId, String adType) {
        return null;
    }

    public SplashAd2 createSplashAd2(Activity activity, String unitId, String adType) {
        return null;
    }

    public SplashAd2 createActivitySplashAd(Activity activity, String unitId, String adType) {
        return null;
    }

    public AdView createAdView(Activity activity, String unitId, String adType) {
        return null;
    }

    public AdView createFullScreenAd(Activity activity, String unitId, String adType) {
        return null;
    }

    public AdView createSecondaryAdView(Activity activity, String unitId, String adType) {
        return null;
    }

    /**
     * The Provider methods below are the entry points; overriding the matching create* method is
     * enough to change what they return.
     */
    public PlainAd createPlainAdProvider(Context context, String unitId, String adType) {
        return createPlainAd(context, unitId, adType);
    }

    public FeedAd createFeedAdProvider(Context context, String unitId, String adType) {
        return createFeedAd(context, unitId, adType);
    }

    public BannerAd createBannerHolderProvider(Context context, String unitId, String adType) {
        return createBannerAd(context, unitId, adType);
    }

    public SplashAd createSplashAdProvider(Context context, String unitId) {
        return createSplashAd(context, unitId);
    }

    public InterstitialAd createInterstitialAdProvider(Context context, String unitId, String adType) {
        return createInterstitialAd(context, unitId, adType);
    }

    public SplashAd2 createNativeAdProvider(Activity activity, String unitId, String adType) {
        // The activity splash is tried only when createSplashAd2 returns null. If both return
        // null, this network has no such ad.
        SplashAd2 ad = createSplashAd2(activity, unitId, adType);
        return ad != null ? ad : createActivitySplashAd(activity, unitId, adType);
    }

    public AdView createBannerAdProvider(Activity activity, String unitId, String adType) {
        return createAdView(activity, unitId, adType);
    }

    public AdView createRewardAdProvider(Activity activity, String unitId, String adType) {
        // Same fallback: the full-screen ad is tried first, and the secondary view only when that
        // returns null.
        AdView ad = createFullScreenAd(activity, unitId, adType);
        return ad != null ? ad : createSecondaryAdView(activity, unitId, adType);
    }

    /**
     * Returns null here and forwards to nothing, so subclasses that serve data-only ads override
     * this method directly.
     */
    public AdData createAdDataProvider(String unitId, String adType) {
        return null;
    }
}
