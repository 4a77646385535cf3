/*
 * Banner holder AdManager.createFeedAd builds when no adapter returns one.
 */
package com.lordavia.ad;

import android.content.Context;

public class BannerAdHolder extends com.lordavia.ad.base.BannerAd {
    public BannerAdHolder(Context context, String unitId) {
        super(context, unitId);
    }
}
