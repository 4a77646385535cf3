/*
 * Banner view that creates a Mimo banner worker drawing into the view itself and at once requests
 * and shows an ad for its ad id. Both constructors end in the same load, so the ad starts as soon
 * as the view exists, whether built in code or inflated from a layout. SDK events are only logged,
 * and a failed load is logged with no retry. destroy recycles the worker.
 */
package com.lordavia.ad.service.xiaomi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.lordavia.ad.core.AdLog;
import com.lordavia.ad.core.BaseBannerAdView;
import com.lordavia.ad.core.IBannerAdService;
import com.xiaomi.ad.common.pojo.AdType;

public class BannerAdView extends BaseBannerAdView {
    private String adId;
    private IBannerAdService.AdSize adSize;
    private IAdWorker adWorker;

    public BannerAdView(Context context, IBannerAdService.AdSize adSize, String adId) {
        super(context);
        this.adSize = adSize;
        this.adId = adId;
        // Loading starts inside the constructor, so adId must be final by now; setting values
        // afterwards does not start another request.
        setup();

    }

    /**
     * Layout constructor: size is always BANNER and adId comes from the layout's adId attribute.
     */
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BannerAdView);
        adSize = IBannerAdService.AdSize.BANNER;
        adId = attributes.getString(R.styleable.BannerAdView_adId);
        // Recycled before setup so the typed array is released even though the load that follows
        // may throw inside the SDK.
        attributes.recycle();
        setup();
    }

    private void setup() {
        loadBannerAd();
    }

    private void loadBannerAd() {
        // The worker is created once per view and reused by later calls.
        if (adWorker == null) {
            try {
                // Passing this as the container makes the SDK render the banner inside this view.
                adWorker = AdWorkerFactory.getAdWorker(getContext(), this, new MimoAdListener() {


                    @Override
                    public void onAdLoaded(int size) {

                    }

                    @Override
                    public void onAdPresent() {
                        AdLog.log("MiAd onAdPresent");
                    }

                    @Override
                    public void onAdClick() {
                        AdLog.log("MiAd onAdClick");
                    }

                    @Override
                    public void onAdDismissed() {
                        AdLog.log("MiAd onAdDismissed");

                    }

                    @Override
                    public void onAdFailed(String message) {
                        // Failure is only logged; nothing here retries the request.
                        AdLog.logError("MiAd onAdFailed :" + message);
                    }

                    @Override
                    public void onStimulateSuccess() {
                        AdLog.log("MiAd onStimulateSuccess ");
                    }
                }, AdType.AD_BANNER);
            } catch (Exception e) {
                e.printStackTrace();
                AdLog.log("createBannerAd MiAd error.", e);
            }
        }
        // If creating the worker threw, adWorker is still null here; the exception this causes is
        // caught and logged the same way as a load error.
        try {
            adWorker.loadAndShow(adId);
        } catch (Exception e) {
            e.printStackTrace();
            AdLog.log("loadAndShow MiAd BannerAD error.", e);
        }
    }

    @Override
    public void setAdSize(IBannerAdService.AdSize adSize) {
        this.adSize = adSize;
    }

    @Override
    public void loadAd() {
    }

    @Override
    public void destroy() {
        if (adWorker != null) {
            try {
                // Errors while releasing are logged rather than thrown, so the caller's teardown
                // continues.
                adWorker.recycle();
            } catch (Exception e) {
                AdLog.log("recycle MiAd BannerAD error.", e);
            }
        }
    }

    @Override
    public void pause() {

    }


    @Override
    public void resume() {
    }
}
