/*
 * Holds four string fields that describe an ad for analytics, each with a getter and setter and no
 * checks. Values are stored exactly as given, and unset fields stay null.
 */
package com.lordavia.ad.analytics;

/**
 * Analytics fields of one ad: its name, type, position and format.
 */
public class AdAnalytics {
    private String adName;
    private String adType;
    private String adPosition;
    private String adFormat;

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(String adPosition) {
        this.adPosition = adPosition;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public void setAdFormat(String adFormat) {
        this.adFormat = adFormat;
    }
}
