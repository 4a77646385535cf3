/*
 * Holds one shared instance whose store and flavour fields are derived from the static channel.
 * setChannel stores the new channel (null becomes empty) and refreshes the instance, and every
 * switch then reads only the store or the flavour. Login and VIP state come from the common API's
 * user manager and read false while it is absent. The store and mail helpers start intents and
 * ignore a missing app to handle them.
 */
package com.lordavia.core.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.UserManager;
import com.lordavia.core.AdBaseApplication;

/**
 * The app's switches, all derived from its channel, such as "huawei_freeProd": the store before
 * the underscore ("huawei", "google", ...) and the flavour after it ("freeProd": the free
 * version, production build). Also the login and VIP state, and the store and mail helpers.
 */
public class CoreHelper {
    private static final CoreHelper INSTANCE = new CoreHelper();
    /**
     * Empty until setChannel is called. An empty channel gives an empty store and flavour: no
     * store matches, the version is not free, and restricted mode is on.
     */
    private static String channel = "";

    private String store = "";
    private String flavor = "";

    public static CoreHelper getInstance() {
        return INSTANCE;
    }

    public static void setChannel(String newChannel) {
        channel = newChannel == null ? "" : newChannel;
        INSTANCE.refresh();
    }

    public String getChannel() {
        return channel;
    }

    /** Derives the store and the flavour from the channel again. */
    public void refresh() {
        // Example: "huawei_freeProd" splits at index 6 into store "huawei" and flavour "freeProd".
        // A channel with no underscore, such as "google", gives store "google" and an empty
        // flavour.
        int split = channel.indexOf('_');
        store = split < 0 ? channel : channel.substring(0, split);
        flavor = split < 0 ? "" : channel.substring(split + 1);
    }

    public boolean isLoggedIn() {
        UserManager account = CommonApi.getUserManager();
        return account != null && account.isLoggedIn();
    }

    public boolean isVip() {
        UserManager account = CommonApi.getUserManager();
        return account != null && account.isVip();
    }

    public boolean isHuaweiPay() {
        return "huawei".equals(store);
    }

    public boolean isGooglePay() {
        return "google".equals(store);
    }

    /** Overseas (Google) builds sign in by e-mail; the others by phone. */
    public boolean isEmailAccount() {
        return isGooglePay();
    }

    public boolean isDiscountDisabled() {
        return isGooglePay();
    }

    /** Whether declining the privacy policy exits the app: the Chinese stores require it. */
    public boolean getPrivacyOptions() {
        return !isGooglePay();
    }

    public boolean isFreeVersion() {
        return flavor.startsWith("free");
    }

    public boolean isProPromotionEnabled() {
        return isFreeVersion();
    }

    /** A build other than production: slower ad timeouts, no permission requests, no ads. */
    public boolean isRestrictedMode() {
        // Example: flavour "freeProd" is not restricted; an empty flavour, as from a channel
        // without an underscore, is.
        return !flavor.endsWith("Prod");
    }

    public boolean isPermissionRequestEnabled() {
        return !isRestrictedMode();
    }

    /** The update check runs through Huawei's services. */
    public boolean isUpdateCheckEnabled() {
        return isHuaweiPay();
    }

    /** False once the application turned the ads off. */
    public boolean isAdsEnabled() {
        AdBaseApplication app = AdBaseApplication.getInstance();
        // Ads count as enabled while no application instance exists yet.
        return app == null || app.isAdsEnabled();
    }

    public boolean isAdAllowed() {
        return !isRestrictedMode();
    }

    public boolean isInterstitialEnabled() {
        return !isRestrictedMode();
    }

    public boolean canOpenStore() {
        Context context = AdBaseApplication.getInstance();
        // Checks whether some installed app handles a store details link for this package; false
        // before the application instance exists.
        return context != null && new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))
                .resolveActivity(context.getPackageManager()) != null;
    }

    public boolean isMarketAvailable() {
        return canOpenStore();
    }

    public void openAppInStore(Activity activity, String packageName) {
        startView(activity, "market://details?id=" + packageName);
    }

    public void openMarket(Activity activity, String packageName) {
        openAppInStore(activity, packageName);
    }

    public void showMoreApps(Activity activity, String developer) {
        // The developer name is percent-encoded so spaces and other reserved characters stay
        // inside the query.
        startView(activity, "market://search?q=pub:" + Uri.encode(developer));
    }

    public void sendEmail(Activity activity, String to, String subject, String body, Uri attachment) {
        // SENDTO with a mailto address limits the choice to mail apps; the attachment extra is
        // only added when a URI is given.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No mail app.
        }
    }

    private static void startView(Activity activity, String uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException ignored) {
            // No store app.
        }
    }
}
