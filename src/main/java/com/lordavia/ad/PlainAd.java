/*
 * Plain ad AdManager builds when no adapter returns one; its lifecycle callbacks and loadInto all
 * have empty bodies, so nothing is loaded or shown.
 */
package com.lordavia.ad;

import android.content.Context;
import android.view.ViewGroup;

public class PlainAd extends com.lordavia.ad.base.PlainAd {
    public PlainAd(Context context, String unitId) {
        super(context, unitId);
    }
    
    @Override
    public void onResume() {
    
    }
    
    @Override
    public void onPause() {
    
    }
    
    @Override
    public void onDestroy() {
    
    }
    
    @Override
    public void loadInto(ViewGroup parent) {
    
    }
}
