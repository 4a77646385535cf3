/*
 * Carries the host app's identity and storage settings to CommonApi. The constructor fixes the
 * keys, channel, version and application id. addBosUrl and setHeadBaseBosUrls fill in the storage
 * side afterwards and return this, so the calls chain. The storage map links each prefix to the
 * source that yields its BaiduToken credentials.
 */
package com.lordavia.commonapi.entiy;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;

/**
 * What the host app tells CommonApi: its keys, channel and version, and the storage prefixes it
 * uploads to. A channel containing "Alpha" selects the test hosts.
 */
public class CommonAPIConfig {
    private String appKey;
    private String secretKey;
    private String channel;
    private String version;
    private int versionCode;
    private String applicationId;
    private boolean sso;
    /**
     * Keyed by storage prefix; final and created here, so it is never null and starts empty.
     */
    private final Map<String, IGetAppBaseBosUrlObservable> appBaseBosUrlMap = new HashMap<>();
    private String baiduHeadBaseBosUrl;
    private String huaweiHeadBaseBosUrl;
    private String huaweiFeedbackBaseBosUrl;

    public CommonAPIConfig(String appKey, String secretKey, String channel, String version, int versionCode,
                           String applicationId) {
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.channel = channel;
        this.version = version;
        this.versionCode = versionCode;
        this.applicationId = applicationId;
    }

    /**
     * Supplies storage credentials for one storage prefix ("baidu://bucket/...", "huawei://bucket/..."
     * or "https...").
     */
    public interface IGetAppBaseBosUrlObservable {
        Observable<BaiduToken> getObservable();
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getChannel() {
        return channel;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public boolean isSSO() {
        return sso;
    }

    /**
     * Returns the live map, not a copy, so entries put through it change this config.
     */
    public Map<String, IGetAppBaseBosUrlObservable> getAppBaseBosUrlMap() {
        return appBaseBosUrlMap;
    }

    public String getBaiduHeadBaseBosUrl() {
        return baiduHeadBaseBosUrl;
    }

    public String getHuaweiHeadBaseBosUrl() {
        return huaweiHeadBaseBosUrl;
    }

    public String getHuaweiFeedbackBaseBosUrl() {
        return huaweiFeedbackBaseBosUrl;
    }

    /**
     * Registers a storage prefix with its credentials source.
     */
    public CommonAPIConfig addBosUrl(String baseUrl, IGetAppBaseBosUrlObservable observable) {
        // Putting a prefix that is already present replaces its earlier source; HashMap keeps no
        // order, so prefixes are not visited in the order they were added.
        appBaseBosUrlMap.put(baseUrl, observable);
        return this;
    }

    /**
     * Sets all three head prefixes at once; a null argument leaves the matching getter returning
     * null.
     */
    public CommonAPIConfig setHeadBaseBosUrls(String baidu, String huawei, String huaweiFeedback) {
        this.baiduHeadBaseBosUrl = baidu;
        this.huaweiHeadBaseBosUrl = huawei;
        this.huaweiFeedbackBaseBosUrl = huaweiFeedback;
        return this;
    }
}
