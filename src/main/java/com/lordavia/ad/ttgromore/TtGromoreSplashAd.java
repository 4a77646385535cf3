/*
 * Loads a full-screen splash ad through the SDK and places its view into a container held by weak
 * reference. detachView stores the container and builds a slot sized to the display's real pixels
 * with the shake button off. It then requests the splash with a 3500 ms timeout. Render success
 * passes the ad to showSplashAd, which adds its view and binds a listener. On close, that listener
 * empties the container, notifies splash listeners and destroys the mediation ad. Load and render
 * failures are reported with the SDK's code and message.
 */
package com.lordavia.ad.ttgromore;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.lordavia.ad.base.SplashAd2;

import java.lang.ref.WeakReference;

public class TtGromoreSplashAd extends SplashAd2 {
    /**
     * A weak reference, so the ad does not keep the container alive. Every use checks for a
     * collected container.
     */
    private WeakReference<ViewGroup> containerRef;
    private AdSlot adSlot;
    private TTAdNative adNative;

    public TtGromoreSplashAd(Activity activity, String adId, int adCount) {
        super(activity,adId);
        this.setAdName("tt");
        this.adNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    /**
     * Skipped when the container has been collected or the activity is finishing.
     */
    private void clearContainer(){
        ViewGroup container = containerRef.get();
        if(container != null && !activity.isFinishing()) {
            container.removeAllViews();
        }
    }

    private void showSplashAd(CSJSplashAd ad){
        // onAdLoaded is reported before the null checks, so an error can follow it. onSplashAdShow
        // calls it again, which listeners do not hear twice.
        onAdLoaded();
        if(ad == null){
            onAdError("Get null splash ad.");
            return;
        }
        // A rendered ad without a view is reported as an error and nothing is added.
        final View view = ad.getSplashView();
        if(view != null){
            ViewGroup container = containerRef.get();
            // The view is added only while the container still exists and the activity is not
            // finishing.
            if(container != null && !activity.isFinishing()) {
                container.removeAllViews();
                container.addView(view);

                // The listener is attached only when the view was added. A splash that was not
                // attached ends at once and its mediation ad is destroyed.
                ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                        onAdShown();
                        onAdLoaded();
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                        onAdClicked();
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                        // The container is cleared before listeners are notified, and the
                        // mediation ad is destroyed last.
                        clearContainer();
                        notifySplashListeners();
                        if(ad != null && ad.getMediationManager() != null) {
                            ad.getMediationManager().destroy();
                        }
                    }
                });
            }else{
                notifySplashListeners();
                if(ad.getMediationManager() != null) {
                    ad.getMediationManager().destroy();
                }
            }
        }else{
            onAdError("Splash ad View is null.");
        }
    }

    @Override
    public void detachView(ViewGroup container) {
        super.detachView(container);
        this.containerRef = new WeakReference<>(container);
        if(adNative != null) {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = this.activity.getWindowManager().getDefaultDisplay();
            // getRealMetrics gives the full panel size including system bars, for example
            // 1080x2400. That size is passed as the accepted image size.
            display.getRealMetrics(dm);
            adSlot = new AdSlot.Builder()
                    .setCodeId(placementId)
                    .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setSplashShakeButton(false)
                            .build()).build();

            onAdRequested();
            // 加载超时时间 3500 毫秒
            adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
                @Override
                public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {

                }

                @Override
                public void onSplashLoadFail(CSJAdError csjAdError) {
                    onAdError(String.format("tt_gromore ad failed. Code:%d, Msg:%s.", csjAdError.getCode(), csjAdError.getMsg()));
                }

                @Override
                public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                    // Only a rendered ad reaches showSplashAd.
                    showSplashAd(csjSplashAd);
                }

                @Override
                public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                    onAdError(String.format("tt_gromore ad failed. Code:%d, Msg:%s.", csjAdError.getCode(), csjAdError.getMsg()));
                }
            } ,3500);
        }
    }
}
