/*
 * SplashAd2 that AdManager.createNativeAd builds when no adapter returns one; detaching it from a
 * container does nothing.
 */
package com.lordavia.ad;

import android.app.Activity;
import android.view.ViewGroup;

public class NativeAd extends com.lordavia.ad.base.SplashAd2 {
    public NativeAd(Activity context, String unitId) {
        super(context, unitId);
    }

    @Override
    public void detachView(ViewGroup container) {
        
    }
    
}
