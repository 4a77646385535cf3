/*
 * Base for splash ads bound to an Activity and a placement id, tagged with type and position
 * "splash" at construction. It replaces the inherited callbacks so that splash listeners are
 * treated differently from plain ones. Errors reach splash listeners only when the AdController
 * reports no next ad, and showing reaches the splash-specific onAdShown. Subclasses call
 * notifySplashListeners when the splash is over. setController must be called before any error is
 * reported, because onAdError uses the controller without a null check.
 */
package com.lordavia.ad.base;

import android.app.Activity;

import com.lordavia.ad.AdController;

/**
 * 开屏广告基础类
 */
public abstract class SplashAd2 extends IntermediateAd {
    protected Activity activity;
    private AdController controller;
    protected String placementId;
    /**
     * Default methods bridge the general listener to splash names: onError goes to onAdError,
     * onClicked goes to onAdClicked, and onSplashEnd goes to onAdDismissed. An implementer
     * overrides only the splash-style methods.
     */
    public interface SplashListener extends AdListener{
        default void onSplashEnd() {
            onAdDismissed();
        }

        default void onAdShown() {
        }

        default void onAdError(String error) {
        }

        default void onAdClicked() {
        }

        default void onAdDismissed() {
        }

        @Override
        default void onError(String error) {
            onAdError(error);
        }

        @Override
        default void onClicked() {
            onAdClicked();
        }
    }
    public SplashAd2(Activity activity, String placementId){
        super();
        this.activity = activity;
        this.placementId = placementId;
        setAdPosition("splash");
        setAdType("splash");
    }

    /**
     * Only listeners that are SplashListeners receive onSplashEnd; plain AdListeners are skipped.
     */
    protected void notifySplashListeners(){
        if (this.listeners != null){
            try{
                for (AdListener l: listeners){
                    if (l instanceof SplashListener){
                        ((SplashListener)l).onSplashEnd();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    public void setSplashTarget(Class<?> cls){
    }

    public void setController(AdController controller) {
        this.controller = controller;
    }

    @Override
    public void reset() {
        super.reset();
    }
    @Override
    protected void onAdClicked() {
        if (this.listeners != null){
            try{
                for (AdListener l: listeners){
                    l.onClicked();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onAdShown() {
        // The base call does the logging and the adShow tracking. After it, only SplashListeners
        // get onAdShown, and this loop has no try/catch, so a listener exception propagates to the
        // caller.
        super.onAdShown();
        if (this.listeners != null) {
            for (AdListener l : listeners) {
                if (l instanceof SplashListener) {
                    ((SplashListener) l).onAdShown();
                }
            }
        }
    }
    @Override
    protected void onAdError(String error) {
        // Plain listeners see every error at once. Splash listeners see an error only when the
        // controller has no further ad to try, so a failure that can fall back to the next ad does
        // not end the splash.
        if (this.listeners != null) {
            try {
                for (AdListener l : listeners) {
                    if (!(l instanceof SplashListener)) {
                        l.onError(error);
                    }
                }
                if (!controller.hasNextAd()){
                    for (AdListener l: listeners){
                        if (l instanceof SplashListener){
                            l.onError(error);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onAdLoaded() {
        // Repeated load reports are ignored. Unlike the base version, no logging or tracking is
        // done, and every listener gets onLoaded.
        if (isLoaded()) return;
        setLoaded(true);
        if (this.listeners != null) {
            try {
                for (AdListener l : listeners) {
                    l.onLoaded();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
