/*
 * Shows a popup ad. load builds an INTERSTITIAL CmccPromoLoader and shows the popup as soon as it
 * reports loaded. Loader events map to AdView callbacks; failure, close and click each set
 * finished.
 */
package com.lordavia.adcmcc;

import android.app.Activity;

import com.lordavia.ad.base.AdView;

public class CmccInterstitialAd extends AdView {

    CmccPromoLoader adLoader;
    Activity hostActivity;
    String adPosition;

    public CmccInterstitialAd(Activity activity, String placementId) {
        super(activity, placementId);
        setAdName("cmcc");
        this.hostActivity = activity;
        this.adPosition = placementId;
    }

    @Override
    public void load() {
        adLoader = new CmccPromoLoader(getUnitId(), hostActivity, adPosition, getAdSource(), new CmccPromoLoader.Listener() {
            @Override
            public void onLoaded() {
                CmccInterstitialAd.this.onAdLoaded();
                // Loading and showing are not separated: the popup opens right after a successful
                // preload.
                adLoader.show();
            }

            @Override
            public void onFailed(String error) {
                onAdError(error);
                finished = true;
            }

            @Override
            public void onShow() {
                onAdShown();
            }

            @Override
            public void onAdClose() {
                finished = true;
                onDismiss();
            }

            @Override
            public void onClick(String clickUrl) {
                onAdClicked();
                // A click both reports the click and dismisses, since the loader has already
                // opened the landing page.
                finished = true;
                onDismiss();
            }
        }, CmccPromoLoader.AdType.INTERSTITIAL);
        // Requested is reported before loading starts, which is the reverse of CmccBannerAd's
        // order.
        onAdRequested();
        adLoader.load(hostActivity);
    }

    @Override
    protected void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    protected void onAdShown() {
        super.onAdShown();
    }
}
