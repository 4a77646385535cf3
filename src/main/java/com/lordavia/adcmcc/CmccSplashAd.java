/*
 * A BannerAd that only sets the cmcc ad name, with all behavior inherited from BannerAd.
 */
package com.lordavia.adcmcc;

import android.content.Context;

import com.lordavia.ad.base.BannerAd;

public class CmccSplashAd extends BannerAd {
    public CmccSplashAd(Context context, String placementId) {
        super(context, placementId);
        setAdName("cmcc");
    }

}
