/*
 * Feed ad AdManager builds when no adapter returns one; it passes on the ad type, and card and
 * strip rendering add nothing.
 */
package com.lordavia.ad;

import android.content.Context;
import android.view.ViewGroup;

public class FeedAd extends com.lordavia.ad.base.FeedAd {
    public FeedAd(Context context, String unitId, String adType) {
        super(context, unitId, adType);
    }
    
    @Override
    public void renderCard(ViewGroup parent, int layout) {

    }
    
    @Override
    public void renderStrip(ViewGroup parent, int layout) {

    }
    
}
