/*
 * Creates banner views: each createBannerAdView call returns a new BannerAdView built from the
 * caller's context, size and ad id, and that view starts loading as soon as it is constructed.
 */
package com.lordavia.ad.service.xiaomi;

import android.content.Context;

import com.lordavia.ad.core.BaseBannerAdView;
import com.lordavia.ad.core.IBannerAdService;

public class BannerAdService implements IBannerAdService {
    private Context context;

    public BannerAdService(Boolean debug, Context context) {
        this.context = context;
        this.debug = debug;
    }

    private boolean debug;

    @Override
    public BaseBannerAdView createBannerAdView(Context context, IBannerAdService.AdSize adSize, String adId) {
        return new BannerAdView(context, adSize, adId);
    }
}
