/*
 * Requests feed ads from the ad SDK through its mediation layer and renders them one at a time
 * into containers. loadAndShow checks the count and the base class load state, builds a slot sized
 * in dp, and marks loading. On success it stores the ads, reports loaded and installs render and
 * dislike listeners on each ad. renderAt later puts one stored ad into a container by index, and
 * does nothing until a load has succeeded. reset destroys the stored ads and clears the list
 * before the base reset.
 */
package com.lordavia.ad.ttgromore;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.RequestParameters;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.lordavia.ad.base.FeedAd;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;

import java.util.List;

public class TtFeedAd extends FeedAd implements TTNativeExpressAd.ExpressAdInteractionListener {
    private TTAdNative adNative;
    /**
     * Ads from the most recent successful load. The field is null before any load, and reset
     * empties the list.
     */
    private List<TTFeedAd> feedAds;
    private int adCount = 0;

    @Override
    public void loadAndShow(ViewGroup container, int adCount) {
        // A count of zero or less is ignored without any callback.
        if (adCount <= 0) {
            return;
        }

        // When the base class refuses a load, listeners are still told loaded, so callers waiting
        // on that callback are not left hanging.
        if (!canLoad()) {
            onAdLoaded();
            return;
        }

        // A request already in flight makes this call a no-op, with no second request.
        if (isLoading()) {
            return;
        }

        // The count is capped at 1; for example, a request for 3 asks the SDK for 1.
        if (adCount > 1) {
            adCount = 1;
        }

        this.adCount = adCount;

        float screenDensity = context.getResources().getDisplayMetrics().density;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // The width is in dp: the configured express width, or else the screen width divided by
        // density. For example, 1080 px at density 3 gives 360.
        int expressWidth = getExpressWidth() == 0 ? (int)(screenWidth / screenDensity) : getExpressWidth();
        int expressHeight = 0;

        // Falls back to 300 when the computed width is not positive.
        if (expressWidth <= 0)
            expressWidth = 300;

        // The mediation slot carries extra options for other networks under string keys: muted
        // autoplay, download confirmation policies, Wi-Fi-only video caching, and video duration
        // bounds of 1000 and 2000.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)

                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .setAdCount(adCount)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setExtraObject("key_gdt_video_option", new VideoOption.Builder()
                                .setAutoPlayMuted(true)
                                .setAutoPlayPolicy(1)
                                .build())
                        .setExtraObject("key_baidu_request_parameters", new RequestParameters.Builder()
                                .downloadAppConfirmPolicy(2)
                                .build())
                        .setExtraObject("key_baidu_cache_video_only_wifi", true)
                        .setExtraObject("key_gdt_min_video_duration", 1000)
                        .setExtraObject("key_gdt_max_video_duration", 2000)
                        .setExtraObject("key_gdt_down_app_config_policy", DownAPPConfirmPolicy.NOConfirm)
                        .build())
                .build();

        // Loading is marked before the request is issued, and both callbacks clear it.
        startLoading();
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String msg) {
                stopLoading();
                onAdError(String.format("Load Tou Tiao native list failed. Code: %d, Msg: %s", code, msg));
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                stopLoading();
                if (ads != null && ads.size() > 0) {
                    onAdLoaded();
                    // The listener gets a count of 1, in line with the single ad the slot
                    // requests.
                    Listener listener = getListener();
                    if (listener != null)
                        listener.onAdsLoaded(TtFeedAd.this, 1);
                    feedAds = ads;

                    for (int i = 0; i < ads.size(); i++) {
                        TTFeedAd ad = ads.get(i);

                        // Each ad gets its own render listener and dislike callback before
                        // renderAt can show it.
                        ad.setExpressRenderListener(createRenderListener());
                        bindDislike(ad, false);
                    }
                } else {
                    onAdError("Load Tou Tiao native list failed. No ads returned.");
                }
            }
        });
    }

    /**
     * The context must be an Activity, because it is cast here and a plain Context would throw
     * ClassCastException. Choosing a dislike reason empties whatever parent the ad view is
     * attached to.
     */
    private void bindDislike(TTFeedAd ad, boolean customStyle) {
        ad.setDislikeCallback((Activity) context, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                ViewGroup parent = (ViewGroup) ad.getAdView().getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onShow() {

            }

        });
    }

    /**
     * Render failure becomes an error and a click is forwarded to the base class. The show and
     * success callbacks do nothing.
     */
    private TTNativeAd.ExpressRenderListener createRenderListener() {
        return new MediationExpressRenderListener() {

            @Override
            public void onRenderFail(View view, String msg, int code) {
                onAdError("Tou Tiao Native Ad render fail!");
            }

            @Override
            public void onAdClick() {
                onAdClicked();
            }

            @Override
            public void onAdShow() {

            }

            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isNativeExpress) {

            }
        };
    }

    @Override
    public void renderAt(ViewGroup container, int index) {
        // Nothing happens before a successful load, after reset has cleared the list, or for an
        // index past the end.
        if (feedAds == null || feedAds.size() == 0) {
            return;
        }

        if (index >= feedAds.size()) {
            return;
        }

        TTFeedAd feedAd = feedAds.get(index);

        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        // The ad view is detached from any earlier parent before it is added, because an Android
        // view can have only one parent. This matters, for example, when the same index is
        // rendered into a second container.
        feedAd.render();
        View view = feedAd.getAdView();
        if (view != null) {
            container.removeAllViews();
            if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup)view.getParent()).removeAllViews();
            }
            container.addView(view);
        }
    }

    @Override
    public void reset() {
        // Every stored ad is destroyed and the list emptied before the base reset, so renderAt
        // finds nothing afterwards.
        if (feedAds != null) {
            for (TTFeedAd ad : feedAds) {
                ad.destroy();
            }

            feedAds.clear();
        }

        super.reset();
    }

    /**
     * These interaction callbacks forward clicks and shows to the base class. The two render
     * callbacks below do nothing.
     */
    @Override
    public void onAdClicked(View view, int type) {
        onAdClicked();
    }

    @Override
    public void onAdShow(View view, int type) {
        onAdShown();
    }

    @Override
    public void onRenderFail(View view, String msg, int code) {

    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {

    }

    /**
     * The adType is passed to the base class, and the loader is created once for all later loads.
     */
    public TtFeedAd(Context context, String codeId, String adType, int adCount) {
        super(context, codeId, adType);

        setAdName("tt");

        adNative = TTAdSdk.getAdManager().createAdNative(context);

    }
}
