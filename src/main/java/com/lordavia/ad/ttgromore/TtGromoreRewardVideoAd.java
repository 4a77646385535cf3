/*
 * Requests a rewarded video through the mediation SDK and plays it as soon as it loads. detachView
 * chooses an orientation from the screen's pixel size and calls loadRewardAd. That method guards
 * with the loading flag, may skip the request, and otherwise builds a slot and passes this object
 * as the load listener. onRewardVideoAdLoad stores the ad, sets the flags and binds an interaction
 * listener that maps show, click, close and reward onto base events. Unless shouldHoldLoad says
 * otherwise, it reports loaded, then shows the ad on the context's activity and drops it. The
 * loading, rewardVideoReady and rewardVideoAd fields are shared by all of these paths.
 */
package com.lordavia.ad.ttgromore;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.lordavia.ad.base.AbstractAd;
import com.lordavia.ad.base.AdSize;
import com.lordavia.ad.base.InterstitialAd;

public class TtGromoreRewardVideoAd extends InterstitialAd implements TTAdNative.RewardVideoAdListener{
    private TTAdNative adNative;
    /**
     * Blocks overlapping requests. It is cleared on load, on error and on the early return.
     */
    private boolean loading = false;
    /**
     * The wall-clock time of the last successful load in milliseconds, and -1 before any load.
     */
    private long loadTime = -1;
    private boolean rewardArrived = false; //是否接收到奖励
    private boolean rewardVideoReady;  //广告可以播放了。但是暂时没有展示出来。
    /**
     * Set by the load callback and set back to null once shown or reset.
     */
    private TTRewardVideoAd rewardVideoAd;

    public TtGromoreRewardVideoAd(Context context, String adId, int adCount ) {
        super(context,adId);
        this.setAdName(TtGromoreAdapter.ADAPTER_NAME);
        adNative = TTAdSdk.getAdManager().createAdNative(context);
    }

    @Override
    public void show(Activity activity) {
        if(rewardVideoAd != null && rewardVideoReady){
            rewardVideoAd.showRewardVideoAd(activity);
            rewardVideoAd = null;
            rewardVideoReady = false;
        }
    }

    public void loadRewardAd(AdSize adSize){
        if(loading ) return;
        loading = true;
        // The reward flag is reset on every accepted call, even one that takes the early return
        // below.
        this.rewardArrived = false;

        // Skips the request when a ready ad loaded under an hour (3,600,000 ms) ago. An ad loaded
        // 30 minutes ago qualifies, one loaded 61 minutes ago does not, and loadTime of -1 never
        // does.
        if(rewardVideoReady && (loadTime > 0 && System.currentTimeMillis() - loadTime<60*60*1000)){
            onAdLoaded();
            loading = false;
            return;
        }

        // A null AdSize defaults to HORIZONTAL.
        int orientation = adSize == null ? TTAdConstant.HORIZONTAL : adSize.getSize();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(unitId) //广告位id
                .setOrientation(orientation)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setExtraObject("pangle", "pangleRewardCustomData")
                        .setExtraObject("gdt", "gdtRewardCustomData")
                        .setExtraObject("baidu", "baiduRewardCustomData")
                        .build())
                .build();

        onAdRequested();
        // This object receives both the load and the cache callbacks.
        adNative.loadRewardVideoAd(adSlot, this);
    }

    @Override
    public void reset() {
        super.reset();
        // The ad is destroyed through its mediation manager only when that manager is present.
        if(rewardVideoAd != null && rewardVideoAd.getMediationManager() != null) {
            rewardVideoAd.getMediationManager().destroy();
            rewardVideoAd = null;
        }
    }

    @Override
    public void detachView(ViewGroup container) {
        super.detachView(container);
        // 1: 竖屏, 2: 横屏
        int size = TTAdConstant.VERTICAL;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // Landscape only when width exceeds height, e.g. 2400x1080 gives HORIZONTAL. A square
        // screen counts as portrait.
        if(width>height){
            size = TTAdConstant.HORIZONTAL;
        }

        // The constant is wrapped in an AdSize because loadRewardAd reads the orientation back
        // with getSize.
        AdSize adSize = new AdSize.Builder().setSize(size).build();
        loadRewardAd(adSize);
    }

    @Override
    public void onError(int code, final String msg) {
        onAdError(String.format("Load Tou Tiao Reward Video ad failed. Code: %d, Msg: %s", code, msg));
        // Clearing both flags lets the next load send a fresh request.
        rewardVideoReady = false;
        loading = false;
    }

    /**
     * 视频广告加载回调
     * @param item
     */
    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd item) {
        // The flags and load time are set before anything is reported, so a listener sees a
        // consistent ready state.
        this.loading = false;
        this.rewardVideoReady = true;
        this.loadTime = System.currentTimeMillis();
        this.rewardVideoAd = item;
        this.rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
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
                // The base close event fires whether or not a valid reward arrived first.
                TtGromoreRewardVideoAd.this.onAdClose();
            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onVideoError() {

            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                // Only a valid reward fires onAdRewarded. An invalid one reports an error built
                // from the extras.
                if(isRewardValid) {
                    onAdRewarded();
                    rewardArrived = true;
                }else{
                    // Bundle.getInt returns 0 when the code key is absent. The message falls back
                    // to "Unknown".
                    int errorCode = extraInfo.getInt("reward_extra_key_error_code");
                    String errorMsg = extraInfo.getString("reward_extra_key_error_msg", "Unknown");
                    onAdError(String.format("RewardArrived error: %d, %s", errorCode, errorMsg));
                }
            }

            @Override
            public void onSkippedVideo() {

            }
        });

        // shouldHoldLoad lets the base class hold back the loaded event for this load.
        if(!shouldHoldLoad()) {
            onAdLoaded();
        }

        // This is always true right after the assignments above, so each loaded ad is shown at
        // once and rewardVideoReady ends up false again.
        if(rewardVideoAd != null && rewardVideoReady) {
            rewardVideoAd.showRewardVideoAd(AbstractAd.getActivity(context));
            rewardVideoAd = null;
            rewardVideoReady = false;
        }
    }

    @Override
    public void onRewardVideoCached() {
        // Both cached overloads report the same base cached event.
        onAdCached();
    }

    @Override
    public void onRewardVideoCached(TTRewardVideoAd item) {
        onAdCached();
    }
}
