/*
 * Loads one express banner from the ad SDK and places it into a container the caller supplies.
 * detachView stores the container, builds a 320x50 slot, reports the request and starts the load.
 * The load callback keeps the first returned ad and passes it to renderBanner, which wires the
 * click, show, render and dislike callbacks, renders the ad and adds its view. Both callbacks and
 * renderBanner read the stored container, so detachView must run before any of them fires. reset
 * destroys the held ad.
 */
package com.lordavia.ad.ttgromore;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.lordavia.ad.base.ActivityUtils;
import com.lordavia.ad.base.PlainAd;

import java.util.List;

public class TtBannerAd extends PlainAd {
    private TTAdNative adNative;
    /**
     * First ad of the latest successful load; it is null until a load succeeds.
     */
    private TTNativeExpressAd expressAd;

    /**
     * Set by detachView. The render-success and dislike callbacks clear it and refill it.
     */
    private ViewGroup container;

    public TtBannerAd(Context context, String codeId, int adCount) {
        super(context, codeId);
        setAdName(TtGromoreAdapter.ADAPTER_NAME);

        // The loader is created once per instance and reused by every detachView call.
        adNative = TTAdSdk.getAdManager().createAdNative(context);
    }

    private void renderBanner() {
        if (expressAd != null) {
            expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    TtBannerAd.this.onAdClicked();
                }

                @Override
                public void onAdShow(View view, int type) {
                    // Loaded is reported together with shown here, not in the load callback, so
                    // listeners hear of both only once the banner is displayed.
                    onAdLoaded();
                    onAdShown();
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    onAdError(msg);
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    container.removeAllViews();
                    container.addView(view);
                }
            });

            // The dislike dialog needs an Activity taken from the context, and choosing any reason
            // empties the banner container.
            expressAd.setDislikeCallback(ActivityUtils.getActivity(context), new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {}

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    container.removeAllViews();
                }

                @Override
                public void onCancel() {}
            });

            // If the express view already exists after render(), it is placed now on a white
            // background. onRenderSuccess clears the container before adding the view, so each
            // path leaves a single child.
            expressAd.render();
            View view = expressAd.getExpressAdView();

            if (view != null && container != null) {
                container.removeAllViews();
                view.setBackgroundColor(Color.parseColor("#ffffff"));
                container.addView(view);
            }
        } else {
            onAdError("Get Tou Tiao banner is empty.");
        }
    }

    @Override
    public void reset() {
        super.reset();
        // The reference is kept after destroy, so a later render of this ad needs a fresh load
        // first.
        if (expressAd != null) {
            expressAd.destroy();
        }
    }

    @Override
    public void detachView(ViewGroup adContainer) {
        super.detachView(adContainer);

        // The container is stored before loading so the asynchronous callbacks have a target.
        container = adContainer;
        // The express size is in dp, while the image size is converted to pixels; for example, at
        // density 2 it becomes 640x100.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdCount(1)
                .setExpressViewAcceptedSize(320, 50)
                .setImageAcceptedSize(TtGromoreAdapter.dpToPx(context,320),TtGromoreAdapter.dpToPx(context,50))
                .build();
        onAdRequested();
        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String msg) {
                onAdError(String.format("Load Tou Tiao banner failed. Code: %d, Msg: %s", code, msg));
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list counts as an error; otherwise only the first ad is used.
                if (ads != null && ads.size() > 0) {
                    expressAd = ads.get(0);
                    renderBanner();
                } else {
                    onAdError("Get Tou Tiao banner is empty.");
                }
            }
        });
    }
}
