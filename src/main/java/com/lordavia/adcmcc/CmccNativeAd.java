/*
 * A SplashAd2 that only sets the cmcc ad name; all behavior comes from the base class.
 */
package com.lordavia.adcmcc;

import android.app.Activity;

import com.lordavia.ad.base.SplashAd2;

public class CmccNativeAd extends SplashAd2 {

    public CmccNativeAd(Activity activity, String placementId) {
        super(activity, placementId);
        setAdName("cmcc");
    }

}
