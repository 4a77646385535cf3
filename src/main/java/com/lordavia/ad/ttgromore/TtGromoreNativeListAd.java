/*
 * Requests up to three feed ads in one call and keeps them in a list, tracking each ad's position.
 * load passes through its gates (count, canLoad, isLoading), clamps the count and builds a square
 * express slot. It then marks loading and calls loadFeedAd. The callback clears the mark, reports
 * loaded or an error, stores the list, and binds a render listener and a dislike callback to each
 * ad while recording its index. A dislike removes the ad's view from its parent and records that
 * index. reset destroys every ad and empties the list, the index map and the disliked set. The
 * express interaction methods forward click, show and render failure to the base events.
 */
package com.lordavia.ad.ttgromore;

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
import com.lordavia.ad.base.AbstractAd;
import com.lordavia.ad.base.SplashAd;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tou Tiao GroMore native list ad.
 */

public class TtGromoreNativeListAd extends SplashAd implements TTNativeExpressAd.ExpressAdInteractionListener{
    /**
     * The clamped request size from the latest load, always between 1 and 3 once set.
     */
    private int adCount = 0;
    /**
     * Maps each loaded ad to its position in the list it came from. The dislike callback looks ads
     * up here.
     */
    private HashMap<TTFeedAd, Integer> adIndexMap = new HashMap<>();
    private TTAdNative adNative;
    /**
     * The list exactly as the SDK callback delivered it. reset empties it in place.
     */
    private List<TTFeedAd> feedAds;
    /**
     * Positions disliked since the last reset. Being a set, repeated dislikes of one ad count
     * once.
     */
    private Set<Integer> dislikedIndexes = new HashSet<>();

    public TtGromoreNativeListAd(Context context, String adId, int adCount ) {
        super(context,adId);
        this.setAdName("tt");
        // One loader is created per instance and shared by all load calls.
        adNative = TTAdSdk.getAdManager().createAdNative(context);
    }

    /**
     * On any dislike reason, the ad view's parent is emptied, which removes that parent's other
     * children too. The ad's index is then recorded.
     */
    private void bindDislikeCallback(final TTFeedAd ad, boolean customStyle){
        ad.setDislikeCallback(AbstractAd.getActivity(context), new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // The parent is null when the ad view was never attached. In that case only the
                // index is recorded.
                ViewGroup oldContainer = (ViewGroup) ad.getAdView().getParent();
                if(oldContainer != null) {
                    oldContainer.removeAllViews();
                }
                // The lookup gives null for an ad no longer in the map, for example after reset
                // cleared it. Then nothing is recorded.
                Integer index = adIndexMap.get(ad);
                if(index != null) {
                    dislikedIndexes.add(index);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }


    /**
     * Only render failure and click do anything. The failure uses a fixed message rather than the
     * SDK's.
     */
    private TTNativeAd.ExpressRenderListener createRenderListener(){
        return new MediationExpressRenderListener() {
            @Override
            public void onRenderFail(View view, String msg, int code) {
                //渲染失败回调
                onAdError("Tou Tiao Native Ad render fail!");
            }

            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                //渲染成功回调
            }

            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdClick() {
                onAdClicked();
            }
        };
    }

    @Override
    public void load(final ViewGroup container, int adCount) {
        // A zero or negative count returns at once and reports no event at all.
        if(adCount<=0) return;
        if(!canLoad()) {
            // When loading is not allowed, loaded is reported without any request, so callers
            // waiting on a load still move on.
            onAdLoaded();
            return;
        }
        // A call made while a request is in flight is dropped silently.
        if(isLoading()) return;
        // The count is capped at 3, so 5 becomes 3 and 2 stays 2.
        this.adCount = adCount > 3 ? 3:adCount;

        float density = context.getResources().getDisplayMetrics().density;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // Same width rule as elsewhere: 1080 px at density 3.0 gives 360 dp, and a non-positive
        // result falls back to 300.
        int width = getAdWidth() ==0 ?(int)(screenWidth / density):getAdWidth();
        if(width <= 0) width = 300;

        float expressViewWidth = width;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(unitId) //广告位id
                .setExpressViewAcceptedSize(expressViewWidth, expressViewWidth) //期望模版广告view的size,单位dp
                .setAdCount(this.adCount) //请求广告数量为1到3条
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setExtraObject("key_gdt_video_option",
                                new VideoOption.Builder()
                                        .setAutoPlayMuted(true) //自动播放时静音
                                        .setAutoPlayPolicy(1) //自动播放
                                        .build()
                        )
                        .setExtraObject("key_baidu_request_parameters",
                                new RequestParameters.Builder()
                                        .downloadAppConfirmPolicy(2) //apk下载设置
                                        .build()
                        )
                        .setExtraObject("key_baidu_cache_video_only_wifi", true)//百度从wifi缓存视频数据
                        .setExtraObject("key_gdt_min_video_duration", 1000) //单位 ms，Feed流视频广告的最小视频时长
                        .setExtraObject("key_gdt_max_video_duration", 2000)//单位 ms，Feed流视频广告的最大视频时长
                        .setExtraObject("key_gdt_down_app_config_policy", DownAPPConfirmPolicy.NOConfirm) //app下载类型广告的弹窗询问策略
                        .build())
                .build();

        onAdRequested();
        // Marked before the request, so a callback that runs within it clears the mark.
        markLoading();
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, final String msg) {
                clearLoading();
                onAdError(String.format("Load Tou Tiao native list failed. Code: %d, Msg: %s", code, msg));
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                clearLoading();
                if(list != null && list.size() > 0){
                    // Loaded is reported before feedAds is replaced. A listener that reacts
                    // synchronously still sees the earlier list.
                    onAdLoaded();
                }else{
                    onAdError("Load Tou Tiao native list failed. No ads returned.");
                    return;
                }

                // Entries put in adIndexMap by an earlier load stay there until reset.
                TtGromoreNativeListAd.this.feedAds = list;
                for(int i=0; i<feedAds.size();i++){
                    TTFeedAd ad = feedAds.get(i);
                    ad.setExpressRenderListener(createRenderListener());
                    bindDislikeCallback(ad,false);
                    // The index is the position in this list, so the third ad is stored as 2.
                    adIndexMap.put(ad, i);
                }
            }
        });
    }

    @Override
    public void reset() {
        // Every loaded ad is destroyed and the list, its indexes and the dislikes emptied before
        // the base reset runs.
        if(feedAds != null){
            for(TTFeedAd feedAd:feedAds) {
                feedAd.destroy();
            }
            feedAds.clear();
        }
        adIndexMap.clear();
        dislikedIndexes.clear();
        // The base reset runs last, after the ads are destroyed and the collections emptied.
        super.reset();
    }

    @Override
    public void onAdClicked(View view, int type) {
        // The express interaction callbacks map onto the base click and show events. Render
        // success does nothing.
        onAdClicked();
    }

    @Override
    public void onAdShow(View view, int type) {
        onAdShown();
    }

    @Override
    public void onRenderFail(View view, String msg, int code) {
        // Unlike the render listener, this passes the SDK's message through unchanged.
        onAdError(msg);
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {

    }
}
