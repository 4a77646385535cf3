/*
 * Registers a cmcc-named InterstitialAd whose show does nothing, so calling show displays no ad.
 */
package com.lordavia.adcmcc;

import android.app.Activity;
import android.content.Context;

import com.lordavia.ad.base.InterstitialAd;

public class CmccFloatAd extends InterstitialAd {

    public CmccFloatAd(Context context, String placementId) {
        super(context, placementId);
        setAdName("cmcc");
    }


    @Override
    public void show(Activity activity) {
    }
}
