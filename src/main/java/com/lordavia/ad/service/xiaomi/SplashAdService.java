/*
 * Shows a Mimo splash ad in a container supplied by the caller. Present, click, dismiss and
 * failure events from the SDK are logged and passed on to an optional listener. Exceptions thrown
 * while creating or starting the worker turn into the same failure callback, so callers handle
 * both paths in one listener method.
 */
package com.lordavia.ad.service.xiaomi;

import android.content.Context;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.lordavia.ad.core.AdLog;
import com.lordavia.ad.core.ISplashAdService;
import com.xiaomi.ad.common.pojo.AdType;

public class SplashAdService implements ISplashAdService {
    private Context context;

    private final String adId;

    public SplashAdService(Context context, String adId) {
        this.context = context;
        this.adId = adId;
    }

    /**
     * Each call creates a new worker that loads and shows into container; SDK events go to
     * listener, which may be null. An exception while creating or starting the worker reaches
     * listener as onAdFailed.
     */
    @Override
    public void showSplashAd(ViewGroup container, final ISplashAdService.SplashAdListener listener) {

        try {
            // A new worker is created for each call; nothing here keeps or recycles it.
            IAdWorker adWorker = AdWorkerFactory.getAdWorker(context, container, new MimoAdListener() {


                @Override
                public void onAdLoaded(int size) {

                }

                @Override
                public void onAdPresent() {
                    AdLog.log("SplashAdService MiAD onAdPresent");
                    if (listener != null) {
                        listener.onAdPresent();
                    }
                }

                @Override
                public void onAdClick() {
                    AdLog.log("SplashAdService MiAD onAdClick");
                    if (listener != null) {
                        listener.onAdClick();
                    }
                }

                @Override
                public void onAdDismissed() {
                    AdLog.log("SplashAdService MiAD onAdDismissed");
                    if (listener != null) {
                        listener.onAdDismissed();
                    }
                }

                @Override
                public void onAdFailed(String message) {
                    AdLog.log("SplashAdService MiAD onAdFailed :" + message);
                    if (listener != null) {
                        listener.onAdFailed(message);
                    }
                }

                @Override
                public void onStimulateSuccess() {
                    // Only logged; this event is not passed to the listener.
                    AdLog.log("SplashAdService MiAD onStimulateSuccess ");

                }
            }, AdType.AD_SPLASH);

            // Starts the request; later results arrive only through the callbacks above.
            adWorker.loadAndShow(adId);
        } catch (Exception e) {
            e.printStackTrace();
            AdLog.log("SplashAdService MiAD onAdFailed showSplashAd error.", e);
            if (listener != null) {
                // The message passed here is whatever the exception carries, and may be null.
                listener.onAdFailed(e.getMessage());
            }
        }
    }
}
