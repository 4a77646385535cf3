/*
 * Splash ad AdManager builds when no adapter returns one; renderSplash adds nothing to the parent.
 */
package com.lordavia.ad;

import android.content.Context;
import android.view.ViewGroup;

public class SplashAd extends com.lordavia.ad.base.SplashAd {
    public SplashAd(Context context, String unitId) {
        super(context, unitId);
    }
    
    @Override
    public void renderSplash(ViewGroup parent, int layout) {

    }
    
}
