/*
 * Keeps a shared registry of ad adapters keyed by name and builds each kind of ad from it. Every
 * create method asks the named adapter first, falls back to a default class, then adds ids, a
 * tracker when the config allows analytics, and the logger. init stores the channel, asset name
 * and AdsProvider, then setup registers that provider's adapters and loads the local config;
 * updateConfig merges config ids into the adapters it names and sets them up. showAdNow maps a
 * position to a strategy and keeps one controller per position on the activity's content view.
 */
package com.lordavia.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.lordavia.ad.analytics.AdAnalytics2;
import com.lordavia.ad.base.AbstractAd;
import com.lordavia.ad.base.AdData;
import com.lordavia.ad.base.AdProvider;
import com.lordavia.ad.base.AdView;
import com.lordavia.ad.base.SplashAd2;
import com.lordavia.ad.logger.AdLogger;
import com.lordavia.ad.strategy.AdAppIds;
import com.lordavia.ad.strategy.AdPlacement;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.ad.strategy.AdUnit;
import com.lordavia.ad.strategy.AdsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdManager extends AdProvider {
    private static AdManager instance;
    /**
     * Written only by updateConfig; while it is null, getStrategy finds nothing and no created ad
     * receives the analytics tracker.
     */
    private AdsConfig config;


    private AdAnalytics2 analytics;
    private AdsProvider provider;


    private AdLogger logger;
    /**
     * One controller per ad position; showAdNow destroys and removes the old entry before storing
     * a new one.
     */
    private Map<String, AdController> adHolders;
    /**
     * Raised by shouldShowAd on each counted call and reset to zero by showAdNow.
     */
    private int showCount = 0;
    /**
     * Number of shouldShowAd calls needed before it allows a show; zero or less blocks both
     * shouldShowAd and showAdIfAllowed.
     */
    private int showLimit = 7;
    private int showInterval = 7;
    private boolean debugMode;
    /**
     * 用于存放注入的广告实例
     */
    private Map<String, AdProvider> providers;
    private String configAsset;
    private Application application;
    private String channel;

    public AdManager() {
        // Insertion order matters: getProviderByName with "*", the wildcard scan in findProvider
        // and the enabled-names string all follow registration order.
        providers = new LinkedHashMap<>();
        adHolders = new HashMap<>();
    }
    


    /**
     * The synchronized static method keeps concurrent first calls from creating two instances.
     */
    public synchronized static AdManager getInstance() {
        if (instance == null)
            instance = new AdManager();
        return instance;

    }
    
    /**
     * 初始化
     *
     * @param configAsset  the ad config's asset file name
     */
    public static void init(Application application, String configAsset, String channel, AdsProvider provider) {
        // Same as the five-argument init with debug mode off.
        init(application, configAsset, channel, provider, false);
    }

    /**
     * Fields are assigned before setup because setup reads provider and loadLocalConfig reads
     * configAsset. The Application doubles as the analytics sink only when it implements AdAnalytics2.
     */
    public static void init(Application application, String configAsset, String channel, AdsProvider provider, boolean debugMode) {
        // instance为空，应该为默认实现
        if (instance == null) {
            instance = new AdManager();
        }
        instance.debugMode = debugMode;
        instance.configAsset = configAsset;
        instance.provider = provider;
        instance.channel = channel;
        // When the Application does not implement it, whatever analytics were set before are kept.
        if (application instanceof AdAnalytics2) {
            instance.setAnalytics((AdAnalytics2) application);
        }
        // setup does not read its id arguments, so the empty string has no effect.
        instance.setup(application, "");
    }

    private void loadLocalConfig(Context context) {
        // configAsset must already be set by init, since it names the asset the helper loads.
        AdsConfigHelper.loadLocalConfig(context, configAsset);
    }

    @Nullable
    private String getAppIdByName(String adName) {
        // Null for an empty name, an unregistered name, or an adapter without app ids; "*"
        // resolves to the first registered adapter.
        if (TextUtils.isEmpty(adName)) return null;
        AdProvider adProvider = getProviderByName(adName);
        return adProvider != null && adProvider.getAppIds() != null ? adProvider.getAppIds().getAppId() : null;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * 以本地配置填充
     */
    public AdData createAdData(String adUnitId, String adName, String adType) {
        // Every create method has this shape: the named adapter is asked first only when a unit id
        // is given, a default instance covers a null result, and ids, tracker and logger are
        // filled in afterwards.
        AdData ad = null;
        AdProvider provider = getProviderByName(adName);
        if (provider != null && !TextUtils.isEmpty(adUnitId)) {
            //优先初始化自定义实例
            ad = provider.createAdDataProvider(adUnitId, adType);
        }
        if (ad == null)
            ad = new AdData(adUnitId);

        // With app ids, the caller's unit id is replaced by the app id, the app key goes into
        // extra and the app secret into ad source; e.g. unit id u1 with app id a1 ends as a1.
        // Without app ids the caller's unit id is kept.
        if (provider != null && provider.getAppIds() != null) {
            //填充实例
            ad.setUnitId(provider.getAppIds().getAppId());
            ad.setExtra(provider.getAppIds().getAppKey());
            ad.setAdSource(provider.getAppIds().getAppSecret());
        }

        // canAnalysisAd decides per ad name whether this ad gets the analytics tracker; with no
        // config loaded it never does.
        if (config != null && config.canAnalysisAd(adName)) {
            ad.setTracker(analytics);
        }
        ad.setLogger(getLogger());
        return ad;
    }


    public AdView createBannerAd(Activity activity, String adUnitId, String adName, String adType) {
        AdView ad = null;
        // A null or unregistered adName finds no adapter, so the default class is built.
        AdProvider provider = getProviderByName(adName);
        if (provider != null && !TextUtils.isEmpty(adUnitId)) {
            //优先初始化自定义实例
            ad = provider.createBannerAdProvider(activity, adUnitId, adType);
        }

        // Unlike createAdData, the unit id is then overwritten unconditionally with
        // getAppIdByName, which is null when adName is null, unknown or has no app ids; the feed,
        // splash, interstitial, reward and dual feed builders do the same.
        if (ad == null)
            ad = new BannerAd(activity, adUnitId);
        //填充实例
        ad.setUnitId(getAppIdByName(adName));

        if (config != null && config.canAnalysisAd(adName)) {
            ad.setTracker(analytics);
        }
        ad.setLogger(getLogger());
        return ad;
    }

    public int getShowLimit() {
        return showLimit;
    }

    public int getShowInterval() {
        return showInterval;
    }
    
    public AdLogger getLogger() {
        return logger;
    }

    
    public com.lordavia.ad.base.BannerAd createFeedAd(Context context, String adUnitId, String adName, String adType) {
        com.lordavia.ad.base.BannerAd holder = null;
        AdProvider provider = getProviderByName(adName);
        if (provider != null && !TextUtils.isEmpty(adUnitId)) {
            //优先初始化自定义实例
            holder = provider.createBannerHolderProvider(context, adUnitId, adType);
        }

        // The fallback here is BannerAdHolder, a subclass of the base BannerAd rather than this
        // package's BannerAd view.
        if (holder == null) {
            holder = new BannerAdHolder(context, adUnitId);
        }

        //填充实例
        holder.setUnitId(getAppIdByName(adName));
        holder.setLogger(getLogger());

        if (config != null && config.canAnalysisAd(adName)) {
            holder.setTracker(analytics);
        }

        return holder;
    }

    public com.lordavia.ad.base.SplashAd createSplashAd(Context context, String adUnitId, String adName) {
        // Splash creation takes no ad type; the adapter receives only the context and unit id.
        com.lordavia.ad.base.SplashAd holder = null;
        AdProvider provider = getProviderByName(adName);
        if (provider != null && !TextUtils.isEmpty(adUnitId)) {
            //优先初始化自定义实例
            holder = provider.createSplashAdProvider(context, adUnitId);
        }

        if (holder == null) {
            holder = new SplashAd(context, adUnitId);
        }

        //填充实例
        holder.setUnitId(getAppIdByName(adName));
        if (config != null && config.canAnalysisAd(adName)) {
            holder.setTracker(analytics);
        }
        holder.setLogger(getLogger());
        return holder;
    }

    public com.lordavia.ad.base.InterstitialAd createInterstitialAd(Context context, String adUnitId, String adName, String adType) {
        com.lordavia.ad.base.InterstitialAd interstitialAd = null;
        AdProvider provider = getProviderByName(adName);
        if (provider != null && !TextUtils.isEmpty(adUnitId)) {
            //优先初始化自定义实例
            interstitialAd = provider.createInterstitialAdProvider(context, adUnitId, adType);
        }

        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context, adUnitId);
        }
        if (config != null && config.canAnalysisAd(adName)) {
            interstitialAd.setTracker(analytics);
        }
        //填充实例
        interstitialAd.setUnitId(getAppIdByName(adName));
        interstitialAd.setLogger(getLogger());
        return interstitialAd;

    }

    public SplashAd2 createNativeAd(Activity activity, String adUnitId, String adName, String adType) {
        SplashAd2 nativeAd = null;
        AdProvider provider = getProviderByName(adName);
        if (provider != null && !TextUtils.isEmpty(adUnitId)) {
            //优先初始化自定义实例
            nativeAd = provider.createNativeAdProvider(activity, adUnitId, adType);
        }

        if (nativeAd == null)
            nativeAd = new NativeAd(activity, adUnitId);

        // Fills ids the same way as createAdData, so the app id replaces the caller's unit id only
        // when app ids exist.
        if (provider != null && provider.getAppIds() != null) {
            //填充实例
            nativeAd.setUnitId(provider.getAppIds().getAppId());
            nativeAd.setExtra(provider.getAppIds().getAppKey());
            nativeAd.setAdSource(provider.getAppIds().getAppSecret());
        }
        if (config != null && config.canAnalysisAd(adName)) {
            nativeAd.setTracker(analytics);
        }
        nativeAd.setLogger(getLogger());

        return nativeAd;
    }

    public AdView createRewardAd(Activity activity, String adUnitId, String adName, String adType) {
        AdView ad = null;
        AdProvider provider = getProviderByName(adName);
        if (provider != null && !TextUtils.isEmpty(adUnitId)) {
            //优先初始化自定义实例
            ad = provider.createRewardAdProvider(activity, adUnitId, adType);
        }

        // The fallback for a reward ad is the same BannerAd view class used for banners.
        if (ad == null)
            ad = new BannerAd(activity, adUnitId);
        //填充实例
        ad.setUnitId(getAppIdByName(adName));
        if (config != null && config.canAnalysisAd(adName)) {
            ad.setTracker(analytics);
        }
        ad.setLogger(getLogger());
        return ad;
    }


    public boolean hasProviders() {
        // An empty registry makes shouldShowAd and showAdIfAllowed refuse and getProviderByName
        // return null.
        return !providers.isEmpty();
    }

    /**
     * 判断广告名称是否包含指定的广告位字符串
     */
    public boolean hasAdName(String adPosition) {
        // False when there is no ad name; otherwise a plain substring test, so "mob" also matches
        // a name containing "admob".
        return getAdName() != null && getAdName().contains(adPosition);
    }


    /**
     * 刷新远程配置文件
     */
    public void fetchServiceConfig(int appUpdate, String defConfig) {
        // Each registered adapter is released before the config request, and all of them stay
        // registered.
        if (providers != null && providers.size() > 0) {
            for (AdProvider provider : providers.values()) {
                provider.release();
            }
        }
        // The helper gets the application stored by setup; before setup has run it is null.
        AdsConfigHelper.getServiceConfig(application, config, appUpdate, defConfig);
    }

    /**
     * Both setters return this so calls can be chained.
     */
    public AdManager setAnalytics(AdAnalytics2 analytics) {
        this.analytics = analytics;

        return this;
    }

    public AdManager setLogger(AdLogger logger) {
        this.logger = logger;
        return this;
    }

    /**
     * 展示广告
     *
     * @param listener   事件监听
     */
    public void showAdNow(Activity activity, String adPosition, AdController.AdListener listener) {
        // The ad is attached to the activity's android.R.id.content view; when it is missing the
        // method returns without calling the listener.
        View content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        // Every pass here restarts the frequency count used by shouldShowAd, even when the early
        // return below follows.
        showCount = 0;
        AdController adController = adHolders.get(adPosition);
        if (adController != null) {
            //释放旧的广告
            AbstractAd ad = adController.getCurrentAd();
            // If the old current ad is an AdView that is not ready, the method stops here and
            // keeps the old controller; a ready one is displayed before its controller is
            // destroyed and dropped.
            if (ad != null && ad instanceof AdView) {
                AdView adView = (AdView) ad;
                if (!adView.isReady()) return;
                adView.display();
            }
            adController.destroy();
            adHolders.remove(adPosition);
        }

        //根据adPosition创建广告容器和广告，然后调用广告的show方法显示广告
        AdStrategy strategy = getInstance().getStrategy(adPosition);
        if (strategy != null) {
            // A strategy that is turned off and a position with no strategy both end in
            // onAdClosed, so the caller's flow continues as if an ad had closed.
            if (strategy.isShow()) {
                AdController controller = AdFactory.create(strategy);
                controller.setListener(listener);
                controller.showIn((ViewGroup) content);
                // Stored so the next call for this position can tear it down.
                adHolders.put(adPosition, controller);
                // Activities implementing ActivityAdHost are notified only after the controller is
                // attached and stored.
                if (activity instanceof ActivityAdHost) {
                    ((ActivityAdHost) activity).onAdAttach();
                }
            } else {
                //未命中，走关闭流程
                if (listener != null) listener.onAdClosed();
            }

        } else {
            //广告策略未配置，走关闭流程
            if (listener != null) listener.onAdClosed();
        }

    }

    /**
     * 达到展示频率时显示广告
     */
    public void showAdIfReady(final Activity activity, String position, AdController.AdListener listener) {
        // Each call is counted by shouldShowAd; with showLimit 7, calls one to six do nothing and
        // the seventh shows, after which showAdNow resets the count to zero.
        if (shouldShowAd(activity))
            showAdNow(activity, position, listener);
    }

    /**
     * 更新广告配置
     */
    public synchronized void updateConfig(AdsConfig config) {
        // config must not be null, since it is dereferenced right after being stored.
        this.config = config;
        // The AdsProvider hears about the config only when it is a sample config.
        if (config.isSample() && provider != null) {
            provider.onConfigLoaded(config);
        }
        if (providers != null && providers.size() > 0) {
            // A copy is iterated because registerProvider removes and re-adds entries in the live
            // map, which would break iteration over its values.
            List<AdProvider> list = new ArrayList<>(providers.values());
            List<AdAppIds> configAppIds = this.config.getAdAppIds();
            if (configAppIds != null && configAppIds.size() != 0) {
                // Indexed by ad name; when two entries share a name, the later one wins.
                Map<String, AdAppIds> adAppIdsMap = new HashMap<>();
                for (AdAppIds appIds : configAppIds) {
                    adAppIdsMap.put(appIds.getAdName(), appIds);
                }

                for (AdProvider item : list) {
                    // Adapters the config does not mention keep their ids and are not set up again
                    // in this branch.
                    if (!adAppIdsMap.containsKey(item.getAdName())) continue;
                    AdAppIds ids = item.getAppIds();
                    AdAppIds configIds = adAppIdsMap.get(item.getAdName());
                    if (configIds == null)
                        configIds = new AdAppIds();
                    // Field by field, a non-empty config value wins and an empty one keeps the
                    // adapter's own; e.g. an empty config appId with adapter appId p1 stays p1.
                    // The adapter's app ids must not be null.
                    String appId = !TextUtils.isEmpty(configIds.getAppId()) ? configIds.getAppId() : ids.getAppId();
                    String appKey = !TextUtils.isEmpty(configIds.getAppKey()) ? configIds.getAppKey() : ids.getAppKey();
                    String appSecret = !TextUtils.isEmpty(configIds.getAppSecret()) ? configIds.getAppSecret() : ids.getAppSecret();
                    ids.setAppId(appId);
                    ids.setAppKey(appKey);
                    ids.setAppSecret(appSecret);
                    // Re-registering moves this adapter to the end of the order, so with adapters
                    // A then B and config ids only for A, the order becomes B, A and "*" then
                    // resolves to B.
                    registerProvider(item.getAdName(), item);

                    // Only the app id and secret go to setup; the merged app key is just stored on
                    // the ids object.
                    item.setup(application, appId, appSecret);
                }
            } else {
                // With no app ids in the config, each adapter is set up with its own stored ids
                // and the order is unchanged.
                for (AdProvider provider : list) {
                    AdAppIds ids = provider.getAppIds();
                    provider.setup(application, ids.getAppId(), ids.getAppSecret());
                }
            }
        }
    }


    @Override
    public com.lordavia.ad.base.PlainAd createPlainAdProvider(Context context, String adUnitId, String adType) {
        // Each create...Provider override here passes a null ad name, so no registered adapter is
        // consulted, the matching default class is built, and canAnalysisAd sees a null name.
        return createPlainAd(context, adUnitId, null, adType);
    }

    @Override
    public com.lordavia.ad.base.FeedAd createFeedAdProvider(Context context, String adUnitId, String adType) {
        return createDualFeedAd(context, adUnitId, null, adType);
    }

    @Override
    public AdData createAdDataProvider(String adUnitId, String adType) {
        return createAdData(adUnitId, null, adType);
    }

    @Override
    public AdView createBannerAdProvider(Activity activity, String adUnitId, String adType) {
        return createBannerAd(activity, adUnitId, null, adType);
    }

    @Override
    public com.lordavia.ad.base.BannerAd createBannerHolderProvider(Context context, String adUnitId, String adType) {
        return createFeedAd(context, adUnitId, null, adType);
    }

    @Override
    public com.lordavia.ad.base.SplashAd createSplashAdProvider(Context context, String adUnitId) {
        return createSplashAd(context, adUnitId, null);
    }

    @Override
    public com.lordavia.ad.base.InterstitialAd createInterstitialAdProvider(Context context, String adUnitId, String adType) {
        return createInterstitialAd(context, adUnitId, null, adType);
    }

    @Override
    public SplashAd2 createNativeAdProvider(Activity activity, String adUnitId, String adType) {
        return createNativeAd(activity, adUnitId, null, adType);
    }

    @Override
    public AdView createRewardAdProvider(Activity activity, String adUnitId, String adType) {
        return createRewardAd(activity, adUnitId, null, adType);
    }

    /**
     * Registers the AdsProvider's adapters, publishes their names and loads the local config; the
     * ids arguments are not read. A silent logger is installed first when none is set, so the
     * logging below and on created ads has a target.
     */
    @Override
    public void setup(Application application, String... ids) {
        //将适配器注入
        if (getLogger() == null)
            setLogger(new AdLogger() {
                // Both methods of this logger discard their input.
                @Override
                public void log(String tag, String message) {

                }

                @Override
                public void logError(String tag, String message) {

                }

            });
        // The application is stored before the provider check, so it is kept even when setup stops
        // early.
        this.application = application;
        // Without an AdsProvider nothing is registered and the local config is not loaded.
        if (provider == null) {
            getLogger().logError("LordaViaAds", "adsProvider cannot be null");
            return;
        }
        List<AdProvider> providerList = provider.getProviders();
        if (providerList != null) {
            for (AdProvider item : providerList) {
                // Each adapter is handled on its own: an exception from one is logged and the rest
                // still register.
                try {
                    String adName = item.getAdName();
                    if (TextUtils.isEmpty(adName)) {
                        getLogger().log("LordaViaAds", "adName is empty when lordavia ads initialze, set name in baseAds constructor");
                        continue;
                    }
                    // A repeated name replaces the earlier adapter and moves to the end of the
                    // order.
                    registerProvider(adName, item);
                } catch (Exception e) {
                    getLogger().logError("LordaViaAds", e.getMessage());
                }
            }
        }


        //汇总已经启用的广告适配器名称
        if (providers.size() > 0) {
            // Names are joined with commas and the trailing comma is cut, e.g. admob and facebook
            // give "admob,facebook"; with no adapters no names are set, and the local config is
            // loaded afterwards either way.
            StringBuilder builder = new StringBuilder();
            Set<String> keySet = providers.keySet();
            for (String key : keySet) {
                builder.append(key);
                builder.append(",");
            }
            setEnabledAdNames(builder.substring(0, builder.length() - 1));
        }

        //加载本地广告申请号
        loadLocalConfig(application);
    }

    @Override
    public void release() {
        // Releases each adapter but keeps it registered.
        if (providers != null && providers.size() > 0) {
            for (AdProvider item : providers.values()) {
                item.release();
            }
        }
    }

    public void registerProvider(String adName, AdProvider provider) {
        // Removing first makes a re-registered name move to the end of the LinkedHashMap order,
        // where a plain put would keep its old position.
        if (providers.containsKey(adName)) providers.remove(adName);
        providers.put(adName, provider);
    }


    public boolean shouldShowAd(Activity activity) {
        int showFrequency = getShowLimit();
        // A limit of zero or less, or no adapters, gives false without touching the counter.
        boolean result = showFrequency > 0;
        result &= hasProviders();
        if (result) {
            // The pre-increment counts this call before comparing, so the limit-th call is the
            // first to pass.
            result = ++showCount >= showFrequency;
        }
        return result;
    }

    public void showAd(Activity activity, String adPosition) {
        // Same as showAdIfAllowed with no listener.
        showAdIfAllowed(activity, adPosition, null);
    }

    public void showAdIfAllowed(Activity activity, String adPosition, AdController.AdListener listener) {
        // Unlike showAdIfReady this ignores the counter; a null activity returns silently, and a
        // positive limit plus at least one adapter is enough to show.
        if (activity == null) {
            return;
        }
        //检查广告频率是否允许显示
        int showFrequency = getShowLimit();
        if (showFrequency > 0 && hasProviders()) {
            showAdNow(activity, adPosition, listener);
        }
    }


    public AdStrategy getStrategy(String adPosition) {
        AdStrategy strategy = null;
        if (config != null) {
            // The first placement with an equal position wins; config.getAds() must not be null
            // once a config is loaded.
            for (AdPlacement placement : this.config.getAds()) {
                if (placement.getPosition().equals(adPosition)) {
                    strategy = placement.getStrategy();
                    break;
                }
            }
        }
        // The position is written onto the returned strategy on each lookup; when nothing matched,
        // null is returned.
        if (strategy != null) strategy.setAdPosition(adPosition);
        return strategy;
    }

    public com.lordavia.ad.base.PlainAd createPlainAd(Context context, String adUnitId, String adName, String adType) {
        com.lordavia.ad.base.PlainAd ad = null;
        AdProvider provider = getProviderByName(adName);
        if (provider != null && !TextUtils.isEmpty(adUnitId)) {
            //优先初始化自定义实例
            ad = provider.createPlainAdProvider(context, adUnitId, adType);
        }

        if (ad == null)
            ad = new PlainAd(context, adUnitId);

        // Same id filling as createAdData: with app ids, the app id replaces the caller's unit id.
        if (provider != null && provider.getAppIds() != null) {
            //填充实例
            ad.setUnitId(provider.getAppIds().getAppId());
            ad.setExtra(provider.getAppIds().getAppKey());
            ad.setAdSource(provider.getAppIds().getAppSecret());
        }

        if (config != null && config.canAnalysisAd(adName)) {
            ad.setTracker(analytics);
        }
        ad.setLogger(getLogger());
        return ad;
    }

    @Nullable
    public AdProvider getProviderByName(String name) {
        AdProvider adProvider = null;
        // A null name or an empty registry gives null; "*" takes the first adapter in registration
        // order, and any other name needs an exact key.
        if (hasProviders() && name != null) {
            if ("*".equals(name)) {
                adProvider = providers.values().iterator().next();
            } else if (providers.containsKey(name)) {
                adProvider = providers.get(name);
            }
        }
        return adProvider;
    }


    public AdProvider findProvider(String name, String adUnitId, String adType) {
        // name must not be null. For "*" adapters are scanned in registration order and the first
        // whose app ids list a unit with exactly this adType is returned.
        if (name.equals("*")) {
            Set<String> keySet = providers.keySet();
            //跳过不支持该adType的广告平台
            for (String key : keySet) {
                // Skip rules use substring tests on adType: for "native_banner", admob is skipped
                // for containing native and facebook for containing banner, while any key
                // containing jd is skipped for splash types.
                if (key.equals("admob") && (adType.contains("native") || adType.contains("splash"))) {
                    continue;
                } else if (key.equals("facebook") && ((adType.contains("banner") || adType.contains("interstitial")))) {
                    continue;
                } else if (key.contains("jd") && adType.contains("splash")) {
                    continue;
                }
                //匹配adType
                AdProvider provider = providers.get(key);
                // Adapters without app ids are passed over.
                if (provider == null || provider.getAppIds() == null) {
                    continue;
                } else {
                    List<AdUnit> adUnits = provider.getAppIds().getAdUnits();
                    if (adUnits != null) {
                        for (AdUnit adUnit : adUnits) {
                            // Here the ad type must match exactly, unlike the substring skip rules
                            // above.
                            if (adUnit.getAdType().equals(adType)) {
                                return getProviderByName(key);
                            }
                        }
                    }
                }
            }
        }
        // A non-wildcard name, or a wildcard with no match, goes through getProviderByName, so "*"
        // then yields the first registered adapter even if the scan skipped it.
        return getProviderByName(name);
    }

    public com.lordavia.ad.base.FeedAd createDualFeedAd(Context context, String adUnitId, String adName, String adType) {
        com.lordavia.ad.base.FeedAd ad = null;
        AdProvider provider = getProviderByName(adName);
        if (provider != null && !TextUtils.isEmpty(adUnitId)) {
            //优先初始化自定义实例
            ad = provider.createFeedAdProvider(context, adUnitId, adType);
        }

        // The default FeedAd is the only fallback in this class that also receives the ad type.
        if (ad == null)
            ad = new FeedAd(context, adUnitId, adType);

        //填充实例
        ad.setUnitId(getAppIdByName(adName));
        if (config != null && config.canAnalysisAd(adName)) {
            ad.setTracker(analytics);
        }
        ad.setLogger(getLogger());
        return ad;
    }

    public boolean isEnabled() {
        return true;
    }


    public AdManager setConfigurator(AdsConfigurator configurator) {


        return this;
    }

    /**
     * 广告服务启动器
     */
    public interface AdsProvider {
        /**
         * 获取广告组件列表
         */
        List<AdProvider> getProviders();

        /**
         * Called by updateConfig, only for sample configs, before the adapters are set up with the
         * new ids.
         */
        void onConfigLoaded(AdsConfig config);
    }

    /**
     * 广告配置
     */
    public interface AdsConfigurator {
    }

}
