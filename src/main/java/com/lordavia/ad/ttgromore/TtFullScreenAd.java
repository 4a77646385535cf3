/*
 * Loads a full-screen video ad in the orientation the screen currently has, and shows it as soon
 * as it loads. loadAd builds the slot, reports the request and starts the load. Its success
 * callback stores the ad and calls showAd, which attaches the interaction listener and shows the
 * ad on the activity held by the base class's weak reference. The inherited closed flag is set on
 * a load error and on close, and reset releases the ad through its mediation manager.
 */
package com.lordavia.ad.ttgromore;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.lordavia.ad.base.AdView;

import java.lang.ref.WeakReference;

public class TtFullScreenAd extends AdView {
    private TTAdNative adNative;
    private TTFullScreenVideoAd fullScreenAd;

    @Override
    public void loadAd() {
        // The orientation is chosen by comparing pixel dimensions. For example, 2400 wide by 1080
        // high selects horizontal, and a square screen stays vertical.
        int orientation = TTAdConstant.VERTICAL;

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

        if (screenWidth > screenHeight)     // 横屏
            orientation = TTAdConstant.HORIZONTAL;

        // The mediation options request muted playback, a volume of 0.7 and bid notification.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(orientation)
                .setMediationAdSlot(
                        new MediationAdSlot.Builder()
                                .setMuted(true)
                                .setVolume(0.7f)
                                .setBidNotify(true)
                                .build()
                )
                .build();

        onAdRequested();

        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                String errorMsg = String.format("Load Tou Tiao new_intersitial ad failed. Code: %d, Msg: %s", code, msg);
                // closed is set before the error is reported, so error handlers already see the ad
                // as finished.
                closed = true;
                onAdError(errorMsg);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                // The ad is shown right after load without waiting for the cache callback, which
                // only refreshes the stored reference.
                fullScreenAd = ttFullScreenVideoAd;
                showAd();
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                fullScreenAd = ttFullScreenVideoAd;
            }


        });
    }

    private void showAd() {
        WeakReference<Activity> activityWeakReference = getActivityRef();

        // Showing needs both a loaded ad and a live activity. If the activity was collected or the
        // reference is missing, an error is reported instead.
        if (fullScreenAd != null && activityWeakReference != null && activityWeakReference.get() != null) {
            fullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                @Override
                public void onAdShow() {
                    onAdShown();
                }

                @Override
                public void onAdVideoBarClick() {
                    onAdClicked();
                }

                @Override
                public void onAdClose() {
                    // closed is set before onDismiss, matching the error path.
                    closed = true;
                    onDismiss();
                }

                @Override
                public void onVideoComplete() {
                }

                @Override
                public void onSkippedVideo() {
                }
            });
            fullScreenAd.showFullScreenVideoAd(activityWeakReference.get());
        } else {
            onAdError("showFullScreenVideoAd error.");
        }
    }

    @Override
    public void reset() {
        // The ad is released through its mediation manager, and only when one exists.
        if (fullScreenAd != null && fullScreenAd.getMediationManager() != null) {
            fullScreenAd.getMediationManager().destroy();
        }

        super.reset();
    }

    public TtFullScreenAd(Activity activity, String codeId, int adCount) {
        super(activity, codeId);
        setAdName(TtGromoreAdapter.ADAPTER_NAME);
        // The loader is built from the activity and reused by every loadAd call.
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
    }
}
