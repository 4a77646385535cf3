/*
 * Holds app-wide feedback settings in a singleton configured through chained setters: email,
 * phone, share text, agreement and privacy links, display style and a listener.
 * buildFeedbackIntent turns the email into a mailto send intent whose body starts with device and
 * app details from buildDeviceInfo. CommonDialogManager reads the email and phone from here for
 * its feedback popup.
 */
package com.lordavia.commonui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lordavia.commonapi.CommonApi;

public class FeedbackHelper {
    private static FeedbackHelper instance;

    /**
     * Selects the layout variant of the feedback screen; the style field starts as STYLE_DEFAULT.
     */
    public enum FeedbackStyle {
        /**
         * 默认样式
         */
        STYLE_DEFAULT,
        /**
         * 双排对比样式
         */
        STYLE_COMPARISON_TWO_ROW,
        /**
         * 单排对比样式
         */
        STYLE_COMPARISON_ONE_ROW
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /*
     * 反馈的样式
     */
    private FeedbackStyle style = FeedbackStyle.STYLE_DEFAULT;
    /**
     * Optional; notifyListener does nothing while this is null.
     */
    private FeedbackListener listener;
    private String email;
    private String phone;
    private String shareText;
    private String appId;
    private String agreementUrl;
    private String privacyUrl;
    private String appTitle;
    private boolean debugEnabled;

    private FeedbackHelper() {

    }

    public static synchronized FeedbackHelper getInstance() {
        if (instance == null) {
            instance = new FeedbackHelper();
        }
        return instance;
    }

    /**
     * The subject and the closing prompt come from string resources, and the body starts with the
     * device information. ACTION_SENDTO with a mailto URI limits handlers to email apps.
     */
    public Intent buildFeedbackIntent() {
        Uri uri = Uri.parse("mailto:" + email);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, CommonApi.getInstance().getContext().getString(R.string.advice_problem));
        intent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo()
                + CommonApi.getInstance().getContext().getString(R.string.prease_describe_adviceandproblem));
        return intent;
    }

    /**
     * Builds lines such as ANDROID_VERSION=, APP_VERSION_NAME=, APP_NAME=, BRAND= and
     * PHONE_MODEL=, each ending in a newline. If the package lookup fails, the version value and
     * the APP_NAME line are left out, but the newline after APP_VERSION_NAME= keeps the lines that
     * follow in place.
     */
    private String buildDeviceInfo() {
        StringBuilder infoBuffer = new StringBuilder();
        infoBuffer.append("ANDROID_VERSION=").append(Build.VERSION.RELEASE).append("\n");
        infoBuffer.append("APP_VERSION_NAME=");
        try {
            PackageInfo info = CommonApi.getInstance().getContext().getPackageManager().getPackageInfo(CommonApi.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            infoBuffer.append(info.versionName);
            infoBuffer.append("\n");
            infoBuffer.append("APP_NAME=");
            infoBuffer.append(CommonApi.getInstance().getContext().getString(info.applicationInfo.labelRes));
        } catch (PackageManager.NameNotFoundException e) {
        }
        infoBuffer.append("\n");
        infoBuffer.append("BRAND=").append(Build.BRAND).append("\n");
        infoBuffer.append("PHONE_MODEL=").append(Build.MODEL).append("\n");

        return infoBuffer.toString();
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Throws a RuntimeException when no email has been set, so callers such as the feedback popup
     * need setEmail called first.
     */
    public String getEmail() {
        if (email == null) {
            throw new RuntimeException("未配置邮箱！");
        }
        return email;
    }

    /**
     * Throws the same way for a missing phone; setPhone accepts null, which brings this exception
     * back.
     */
    public String getPhone() {
        if (phone == null) {
            throw new RuntimeException("未配置电话！");
        }
        return phone;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getShareText() {
        return shareText;
    }

    public FeedbackStyle getStyle() {
        return style;
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    /**
     * Null or empty input is ignored and any earlier email is kept; setEmail is the only setter
     * that filters its input.
     */
    public FeedbackHelper setEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            this.email = email;
        }
        return this;
    }

    public FeedbackHelper setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public FeedbackHelper setShareText(String shareText) {
        this.shareText = shareText;
        return this;
    }

    public FeedbackHelper setStyle(FeedbackStyle style) {
        this.style = style;
        return this;
    }

    public FeedbackHelper setAgreementUrl(String agreementUrl) {
        this.agreementUrl = agreementUrl;
        return this;
    }

    public FeedbackHelper setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
        return this;
    }

    public FeedbackHelper setListener(FeedbackListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The tag is passed on unchanged to whichever listener was last set.
     */
    public void notifyListener(String tag) {
        if (listener != null) {
            listener.onFeedback(tag);
        }
    }

    public interface FeedbackListener {
        void onFeedback(String tag);
    }
}
