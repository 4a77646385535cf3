/*
 * Stand-in for the Pangle/GroMore ad loader: each load answers on the main thread with "Ad"
 * placeholder ads for a known code id (see AdPlaceholder), or with the error callback.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    private final Context context;

    public interface NativeExpressAdListener {
        void onError(int code, String msg);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FeedAdListener {
        void onError(int code, String msg);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String msg);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        AdPlaceholder.post(() -> {
            if (!AdPlaceholder.knows(slot.getCodeId())) {
                listener.onError(AdPlaceholder.ERROR_UNKNOWN_CODE_ID, AdPlaceholder.unknown(slot.getCodeId()));
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            // A count of 0 or less still gives one ad, and 3 gives exactly three, so every
            // requested ad is filled; the real SDK can answer with fewer ads or with a no-fill
            // error.
            for (int i = 0; i < Math.max(1, slot.getAdCount()); i++) ads.add(new TTNativeExpressAd(context));
            listener.onNativeExpressAdLoad(ads);
        });
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        AdPlaceholder.post(() -> {
            if (!AdPlaceholder.knows(slot.getCodeId())) {
                listener.onError(AdPlaceholder.ERROR_UNKNOWN_CODE_ID, AdPlaceholder.unknown(slot.getCodeId()));
                return;
            }
            List<TTFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, slot.getAdCount()); i++) ads.add(new TTFeedAd(context));
            listener.onFeedAdLoad(ads);
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        AdPlaceholder.post(() -> {
            if (!AdPlaceholder.knows(slot.getCodeId())) {
                listener.onError(AdPlaceholder.ERROR_UNKNOWN_CODE_ID, AdPlaceholder.unknown(slot.getCodeId()));
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            // The load callback and both cached callbacks run back to back in one posted task; the
            // real SDK reports cached only once the video has downloaded.
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        AdPlaceholder.post(() -> {
            if (!AdPlaceholder.knows(slot.getCodeId())) {
                listener.onError(AdPlaceholder.ERROR_UNKNOWN_CODE_ID, AdPlaceholder.unknown(slot.getCodeId()));
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    /**
     * The answer comes within the timeout, so the timeout is never reached here.
     */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMillis) {
        AdPlaceholder.post(() -> {
            if (!AdPlaceholder.knows(slot.getCodeId())) {
                listener.onSplashLoadFail(new CSJAdError(AdPlaceholder.ERROR_UNKNOWN_CODE_ID, AdPlaceholder.unknown(slot.getCodeId())));
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(context);
            // Render success follows load success at once, and render never fails here, unlike the
            // real SDK.
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }
}
