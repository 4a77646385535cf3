/*
 * Creates a controller listener bound to one activity. When the controller reports a loaded ad
 * that is an InterstitialAd, it attaches an ad listener whose onLoaded shows that interstitial on
 * the activity. Other ad types and failures get no handling.
 */
package com.lordavia.metaldecector.utils;

import android.app.Activity;

import com.lordavia.ad.AdController;
import com.lordavia.ad.base.AbstractAd;
import com.lordavia.ad.base.AdListener;
import com.lordavia.ad.base.InterstitialAd;

/**
 * The listener of the "interstitial" position: an interstitial is shown on the activity once it
 * has loaded; ads that show themselves need nothing, and a failure is ignored.
 */
public class InterstitialAdHelper {
    public static AdController.AdListener createInterstitialListener(final Activity activity) {
        return new AdController.AdListener() {
            @Override
            public void onAdLoaded(AbstractAd ad) {
                if (ad instanceof InterstitialAd) {
                    final InterstitialAd interstitialAd = (InterstitialAd) ad;
                    // Showing waits for the ad's own onLoaded rather than happening directly in
                    // onAdLoaded.
                    ad.addListener(new AdListener() {
                        @Override
                        public void onLoaded() {
                            interstitialAd.show(activity);
                        }
                    });
                }
            }

            @Override
            public void onAdFailed() {
            }
        };
    }
}
