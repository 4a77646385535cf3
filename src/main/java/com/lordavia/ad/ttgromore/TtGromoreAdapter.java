/*
 * Acts as an ad provider that builds this SDK's ad objects from a config string, mapping each
 * requested kind to a concrete class. Every factory parses the string, replaces a missing count
 * with 1 and constructs the ad. initialize only stores the application and app ids. start then
 * calls init, which configures and starts the SDK once with a privacy controller and a mediation
 * config. If start comes before initialize, init returns without marking itself done, so a later
 * start can still run it.
 */
package com.lordavia.ad.ttgromore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.google.gson.Gson;
import com.lordavia.ad.AdHostDelegate;
import com.lordavia.ad.base.AdProvider;
import com.lordavia.ad.base.AdView;
import com.lordavia.ad.base.BannerAd;
import com.lordavia.ad.base.FeedAd;
import com.lordavia.ad.base.InterstitialAd;
import com.lordavia.ad.base.PlainAd;
import com.lordavia.ad.base.SplashAd;
import com.lordavia.ad.base.SplashAd2;
import com.qq.e.comm.managers.setting.GlobalSetting;

import java.util.HashMap;
import java.util.Map;

public class TtGromoreAdapter extends AdProvider {
    /**
     * Serves as the provider name, and is also set as the ad name on the banner and full-screen
     * ads.
     */
    public static final String ADAPTER_NAME = "tt_gromore";
    private Application application;
    /**
     * Only the first id is used, as the SDK app id.
     */
    private String[] appIds;
    /**
     * Becomes true as soon as init gets past its checks, and stays true even if the SDK start
     * later fails.
     */
    private boolean initialized;

    /**
     * Used whenever the config leaves adCount at its -1 marker.
     */
    private int defaultAdCount = 1;

    @Nullable
    @Override
    public PlainAd createPlainAd(Context context, String jsonString, String adType) {
        if (!isAvailable(context)) {
            return null;
        }

        AdConfig config = parseConfig(jsonString);
        // For example, a bare code id or JSON without adCount gives -1, which becomes 1, while an
        // explicit 0 is kept as 0.
        int adCount = config.adCount < 0 ? defaultAdCount : config.adCount;
        // Plain ads are served as express banners.
        return new TtBannerAd(context, config.codeId, adCount);
    }

    @Nullable
    @Override
    public FeedAd createFeedAd(Context context, String jsonString, String adType) {
        if (!isAvailable(context)) {
            return null;
        }

        AdConfig config = parseConfig(jsonString);
        int adCount = config.adCount < 0 ? defaultAdCount : config.adCount;
        return new TtFeedAd(context, config.codeId, adType,adCount);
    }
    @Nullable
    @Override
    public AdView createFullScreenAd(Activity activity, String jsonString, String adType) {
        if (!isAvailable(activity)) {
            return null;
        }

        AdConfig config = parseConfig(jsonString);
        int adCount = config.adCount < 0 ? defaultAdCount : config.adCount;
        return new TtFullScreenAd(activity, config.codeId, adCount);
    }

    @Nullable
    @Override
    public BannerAd createBannerAd(Context context, String jsonString, String adType) {
        if (!isAvailable(context)) {
            return null;
        }

        AdConfig config = parseConfig(jsonString);
        int adCount = config.adCount < 0 ? defaultAdCount : config.adCount;
        // The banner kind is served by TtGromoreNativeAd, not by TtBannerAd.
        return new TtGromoreNativeAd(context, config.codeId, adCount);
    }

    @Nullable
    @Override
    public SplashAd createSplashAd(Context context, String jsonString) {
        if (!isAvailable(context)) {
            return null;
        }
        AdConfig config = parseConfig(jsonString);
        int adCount = config.adCount < 0 ? defaultAdCount : config.adCount;
        // Splash requests here produce TtGromoreNativeListAd and take no adType.
        return new TtGromoreNativeListAd(context,config.codeId,adCount);
    }


    @Nullable
    @Override
    public InterstitialAd createInterstitialAd(Context context, String jsonString, String adType) {
        if (!isAvailable(context)) {
            return null;
        }

        AdConfig config = parseConfig(jsonString);
        int adCount = config.adCount < 0 ? defaultAdCount : config.adCount;
        // The interstitial kind is served by TtGromoreRewardVideoAd.
        return new TtGromoreRewardVideoAd(context, config.codeId, adCount);
    }

    @Nullable
    @Override
    public SplashAd2 createSplashAd2(Activity activity, String jsonString, String adType) {
        if (!isAvailable(activity)) {
            return null;
        }
        AdConfig config = parseConfig(jsonString);
        int adCount = config.adCount < 0 ? defaultAdCount : config.adCount;
        return new TtGromoreSplashAd(activity, config.codeId, adCount);
    }

    @Nullable
    @Override
    public AdView createAdView(Activity activity, String jsonString, String adType) {
        if (!isAvailable(activity)) {
            return null;
        }

        AdConfig config = parseConfig(jsonString);
        int adCount = config.adCount < 0 ? defaultAdCount : config.adCount;
        // Builds the same full-screen class as createFullScreenAd.
        return new TtFullScreenAd(activity, config.codeId, adCount);
    }

    @Override
    public void initialize(Application application, String... appIds) {
        // Nothing touches the SDK here. The SDK is set up only when start runs.
        this.application = application;
        this.appIds = appIds;
    }

    @Override
    public void start() {
        init();
    }

    private boolean isAvailable(Context context) {
        return true;
    }

    /**
     * Rounds half up. For example, 50 dp at density 2.75 is 137.5 + 0.5, which truncates to 138.
     */
    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5F);
    }

    public static boolean isPrivacyAgreed(Context context) {
        SharedPreferences sp = context.getSharedPreferences("tt_ad_options", Context.MODE_PRIVATE);
        // The flag comes from a private preferences file and reads as true when it was never
        // written.
        return sp.getBoolean("opt_agree_privacy", true);
    }

    /**
     * Turns off network test tools and turns on HTTPS, splash zoom-out and H.265 support.
     */
    private MediationConfig buildMediationConfig() {
        return new MediationConfig.Builder()
                .setOpenAdnTest(false)
                .setHttps(true)
                .setSupportSplashZoomout(true)
                .setSupportH265(true)
                .build();
    }

    /**
     * Denies location, phone state, Android ID and OAID use. Wi-Fi state follows the stored
     * privacy flag, and every other item keeps the base class default.
     */
    private TTCustomController buildCustomController() {
        return new TTCustomController() {
            public boolean isCanUseLocation() {
                return false;
            }

            public boolean alist() {
                return false;
            }

            public boolean isCanUsePhoneState() {
                return false;
            }

            public boolean isCanUseWifiState() {
                return isPrivacyAgreed(application);
            }

            @Override
            public Map<String, Object> userPrivacyConfig() {
                // A fresh map with one fixed entry is built on every call.
                Map<String, Object> map = new HashMap<>();
                map.put("mcod", "0");
                return map;
            }

            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {

                    @Override
                    public boolean isLimitPersonalAds() {
                        return super.isLimitPersonalAds();
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        return super.isProgrammaticRecommend();
                    }

                    @Override
                    public boolean isCanUseOaid() {
                        return false;
                    }

                };
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return super.isCanUseWriteExternal();
            }

            public String getDevOaid() {
                return super.getDevOaid();
            }

            public boolean isCanUseAndroidId() {
                return false;
            }

            @Override
            public String getAndroidId() {
                return super.getAndroidId();
            }

            @Override
            public String getMacAddress() {
                return super.getMacAddress();
            }

            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return super.isCanUsePermissionRecordAudio();
            }
        };
    }

    private void init() {
        // Makes init run at most once per adapter.
        if (initialized) {
            return;
        }

        // Both values come from initialize, and appIds must hold at least one id because index 0
        // is read below.
        if (application == null || appIds == null) {
            return;
        }

        // The flag is set before any SDK call, so a failing init is not retried.
        initialized = true;

        // Turns off app install status collection in the other ad SDK's global settings before
        // this SDK starts.
        GlobalSetting.setEnableCollectAppInstallStatus(false);

        // The SDK gets the application context, not the application object, and mediation is
        // enabled with the config built above.
        TTAdSdk.init(application.getApplicationContext(),
                new TTAdConfig.Builder()
                        .appId(appIds[0])
                        .customController(buildCustomController())
                        .useMediation(true)
                        .setMediationConfig(buildMediationConfig())
                        .supportMultiProcess(false)
                        .allowShowNotify(true)
                        .titleBarTheme(0)
                        .debug(false)
                        .directDownloadNetworkType(4)
                        .build());

        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                // Only success changes anything, by switching the control host inactive. Failure
                // is ignored.
                AdHostDelegate.getControlHost().setActive(false);
            }

            @Override
            public void fail(int code, String msg) {
            }
        });

    }

    /**
     * A string that starts with "{" is parsed as JSON. Any other string is taken whole as the code
     * id with count -1, so "123" gives codeId "123". A leading space sends JSON down the code-id
     * path, and a null string throws.
     */
    private static AdConfig parseConfig(String jsonString) {
        AdConfig config;
        if (jsonString.startsWith("{")) {
            Gson gson = new Gson();
            config = gson.fromJson(jsonString, AdConfig.class);
        } else {
            config = new AdConfig();
            config.codeId = jsonString;
        }

        return config;
    }

    /**
     * Gson fills these fields by name. The -1 default marks a count that was not given.
     */
    private static final class AdConfig {
        public String codeId;
        public int adCount = -1;
    }

    public TtGromoreAdapter() {
        // The provider name is fixed at construction, so it is already set before initialize or
        // start.
        setProviderName(ADAPTER_NAME);
    }
}
