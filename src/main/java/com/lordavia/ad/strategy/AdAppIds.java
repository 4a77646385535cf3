/*
 * Holds one network's ids and units as read from the config. Only the app id, key and secret have
 * setters; adName and adUnits are only read.
 */
package com.lordavia.ad.strategy;

import java.util.List;

/**
 * The app ids of one ad network ("adName") with the units it serves.
 */
public class AdAppIds {
    protected String adName;
    protected String appId;
    protected String appKey;
    protected String appSecret;
    /**
     * Gson leaves this null when the config entry has no units.
     */
    private List<AdUnit> adUnits;

    public AdAppIds() {
    }

    public String getAdName() {
        return adName;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public List<AdUnit> getAdUnits() {
        return adUnits;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
}
