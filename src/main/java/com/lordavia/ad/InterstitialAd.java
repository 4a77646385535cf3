/*
 * Interstitial AdManager builds when no adapter returns one; showing it on an activity does
 * nothing.
 */
package com.lordavia.ad;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd extends com.lordavia.ad.base.InterstitialAd {
    public InterstitialAd(Context context, String unitId) {
        super(context, unitId);
    }
    
    @Override
    public void onShow(Activity activity) {
    
    }
    
}
