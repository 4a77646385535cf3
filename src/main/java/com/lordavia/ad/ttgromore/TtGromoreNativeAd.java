/*
 * Loads a single feed ad through the mediation SDK when a container is handed to detachView, and
 * renders it into that container. detachView stores the container and works out a dp width. It
 * then builds a slot that asks for one ad with per-network extras and starts loadFeedAd. The load
 * callback keeps the first ad and calls renderExpressAd. That method binds a dislike callback and,
 * for express ads, a render listener, then starts rendering. On render success the container's
 * contents are swapped for the ad view, and a dislike empties the container. The container field
 * is shared by every callback and is set in detachView before any request starts.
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
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.lordavia.ad.base.AbstractAd;
import com.lordavia.ad.base.BannerAd;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;

import java.util.List;

public class TtGromoreNativeAd extends BannerAd {
    /**
     * Set to the first ad of each successful load. The render listener reads it again when
     * rendering succeeds.
     */
    private TTFeedAd feedAd;
    private TTAdNative adNative;
    /**
     * Assigned in detachView. Both the dislike and render callbacks clear this container, so they
     * depend on detachView having run first.
     */
    private ViewGroup container;

    public TtGromoreNativeAd(Context context, String unitId, int adCount ) {
        super(context,unitId);
        this.setAdName(TtGromoreAdapter.ADAPTER_NAME);
        // One loader is created per instance and reused by every detachView request.
        adNative = TTAdSdk.getAdManager().createAdNative(context);
    }

    private String getCodeId(){
        return unitId;
    }

    private TTAdDislike.DislikeInteractionCallback createDislikeCallback(){
        return new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // Any dislike reason empties the whole container, which removes the ad along with
                // anything else it held.
                container.removeAllViews();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onShow() {

            }
        };
    }

    private MediationExpressRenderListener createRenderListener(){
        return new MediationExpressRenderListener() {
            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                // The ad's own view from feedAd is added, not the view argument. It replaces
                // whatever the container held before.
                if(feedAd != null) {
                    View ttNativeView = feedAd.getAdView();
                    container.removeAllViews();
                    container.addView(ttNativeView);
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                // The SDK's error code and message are not passed on, only this fixed text.
                onAdError("Tou Tiao Native Ad render fail!");
            }

            @Override
            public void onAdClick() {
                onAdClicked();
            }

            @Override
            public void onAdShow() {
            }

        };
    }

    /**
     * Called from the load callback after feedAd is set. For an ad whose mediation manager is null
     * or not express, only the dislike callback is bound and render is never called, so nothing
     * reaches the container.
     */
    private void renderExpressAd(){
        if(feedAd == null) return;

        // The dislike dialog needs an Activity, which is derived from the stored context.
        feedAd.setDislikeCallback(AbstractAd.getActivity(context), createDislikeCallback());

        MediationNativeManager mediationManager = feedAd.getMediationManager();
        if (mediationManager != null && mediationManager.isExpress()){
            feedAd.setExpressRenderListener(createRenderListener());
            feedAd.render();  //调用render方法后开始渲染广告，渲染成功后回调onRenderSuccess，失败回调onRenderFail
        }
    }

    @Override
    public void reset() {
        super.reset();
        // The base reset runs first. The held ad is then destroyed, but the field still refers to
        // it.
        if(feedAd !=null){
            feedAd.destroy();
        }
    }

    @Override
    public void detachView(final ViewGroup container) {
        super.detachView(container);
        this.container = container;

        final float density = context.getResources().getDisplayMetrics().density;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // With no configured width, the screen width is converted to dp. For example, 1080 px at
        // density 2.75 gives (int)392.7 = 392. A configured width is used as it is.
        int width = getAdWidth() ==0 ?(int)(screenWidth / density):getAdWidth();
        // Any zero or negative result, such as a configured width of -1, falls back to 300 dp.
        if(width <= 0) width = 300;

        float expressViewWidth = width;
        float expressViewHeight = 0;

        // The image size is given in pixels (screenWidth), while the express view size above is in
        // dp. The ad count is fixed at 1.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(getCodeId()) //广告位id
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight) //期望模版广告view的size,单位dp
                .setImageAcceptedSize(screenWidth, 0)
                .setAdCount(1) //请求广告数量为1到3条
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

        // The request event is reported before loadFeedAd starts, so it comes ahead of any load
        // callback.
        onAdRequested();
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, final String msg) {
                onAdError(String.format("Load Tou Tiao Native Ad failed. Code:%d, Msg:%s", code, msg));
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                // A null or empty result is reported as an error, and feedAd keeps its previous
                // value.
                if (list == null || list.size() <= 0) {
                    onAdError("Load Tou Tiao Native Ad failed. No ads returned.");
                    return;
                }

                // Only the first ad is used, and any others in the list are ignored.
                feedAd = list.get(0);
                renderExpressAd();
            }
        });
    }
}
