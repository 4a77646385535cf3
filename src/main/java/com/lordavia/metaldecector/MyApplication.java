/*
 * Application subclass that, at process start, sets up the API client, login, payment and ad SDKs,
 * then feedback contact details, a no-op consent provider and analytics. A static context and a
 * shared four-thread pool are exposed for other classes, such as MainActivity's background ad
 * calls.
 */
package com.lordavia.metaldecector;

import android.content.Context;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.CmccAdProvider;
import com.lordavia.analyze.FixedKeyProvider;
import com.lordavia.common.AnalyticsManager;
import com.lordavia.common.AppInitializer;
import com.lordavia.common.LoginSetup;
import com.lordavia.common.NoopConsentProvider;
import com.lordavia.common.PayManager;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.commonui.FeedbackHelper;
import com.lordavia.core.AdBaseApplication;
import com.lordavia.core.helper.CoreHelper;
import com.lordavia.metaldecector.net.ApiManager;
import com.lordavia.userdatacollection.core.ConsentManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends AdBaseApplication {
    /**
     * Null until onCreate assigns it.
     */
    private static Context appContext;
    /**
     * Created when the class loads; tasks beyond four running at once wait in the pool's queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Lives only in memory: true again in every new process, and markFirstRunDone does not persist
     * it.
     */
    private boolean firstRun = true;

    public static Context getContext() {
        return appContext;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * The channel must be set before getChannel() reads it for AdManager.init, and refresh() runs
     * before that init.
     */
    private void initSdks() {
        CoreHelper.setChannel("huawei_freeProd");
        if(CommonDialogManager.getInstance().getPangrowthConfig().isOpenDJ()){
            Logger.log("dev,短剧初始化");
            AppInitializer.init(this);
        }

        // Ads are disabled only when the user is neither logged in nor VIP.
        if (!CoreHelper.getInstance().isLoggedIn()&&!CoreHelper.getInstance().isVip()) {
            setAdsEnabled(false);
        }
        String channel = CoreHelper.getInstance().getChannel();
        CoreHelper.getInstance().refresh();
        AdManager.init(this, "config.json", channel, new CmccAdProvider());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        ApiManager.init(this);
        LoginSetup.setup(this);
        PayManager.initPayment(this);
        // Runs after API, login and payment setup, since the checks inside read CoreHelper state.
        initSdks();

        FeedbackHelper.getInstance()
                .setStyle(FeedbackHelper.FeedbackStyle.STYLE_COMPARISON_TWO_ROW)
                .setEmail("support@vendor.example")
                .setPhone("000-00000000")
                .setShareText("https://metal-detector.example/h5#/pages/vip/vip")
                .setPrivacyUrl("https://metal-detector.example/h5#/pages/vip/guide")
                .setAgreementUrl("https://metal-detector.example/h5#/pages/vip/vip_subscription_agreement");

        ConsentManager.getInstance().setConsentProvider(new NoopConsentProvider(this));

        FixedKeyProvider keyProvider = new FixedKeyProvider(this, "huawei_freeProd", 69);
        AnalyticsManager.getInstance().startAnalytics(this, keyProvider);
    }

    /**
     * Returns true whatever setAdsEnabled was given.
     */
    public static boolean isAdEnabled() {
        return true;
    }

    public void markFirstRunDone() {
        firstRun = false;
    }

    public boolean isFirstRun() {
        return firstRun;
    }
}
