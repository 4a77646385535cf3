/*
 * AdView that AdManager builds when no adapter supplies a banner or reward ad; binding does
 * nothing.
 */
package com.lordavia.ad;

import android.app.Activity;

import com.lordavia.ad.base.AdView;

public class BannerAd extends AdView {
    public BannerAd(Activity context, String unitId) {
        super(context, unitId);
    }
    
    @Override
    public void onBind() {
    
    }
}
