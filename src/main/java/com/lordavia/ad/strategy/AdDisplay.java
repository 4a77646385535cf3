/*
 * Holds the settings for one ad placement on top of the inherited AdUnit fields: an ad name, a
 * channel, a country, a rate and a top-most flag, read and written through plain getters and
 * setters.
 */
package com.lordavia.ad.strategy;

public class AdDisplay extends AdUnit {
    private String adName;
    private String channel;
    private String country;
    /**
     * Starts at 0 and keeps that value until setRate is called.
     */
    private float rate = 0;
    private boolean useTopMost = false;

    public String getAdName() {
        return adName;
    }

    public String getChannel() {
        return channel;
    }

    public String getCountry() {
        return country;
    }

    public float getRate() {
        return rate;
    }

    public boolean isUseTopMost() {
        return useTopMost;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setUseTopMost(boolean useTopMost) {
        this.useTopMost = useTopMost;
    }

    public AdDisplay() {

    }

    /**
     * Sets only the name and the inherited adType, so channel and country stay null, rate stays 0
     * and useTopMost stays false.
     */
    public AdDisplay(String adName, String adType) {
        this.adName = adName;
        this.adType = adType;
    }
}
