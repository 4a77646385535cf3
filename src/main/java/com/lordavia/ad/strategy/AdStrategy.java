/*
 * Config data for one position: the show flag, the position name and the candidate entries, all
 * filled on deserialization.
 */
package com.lordavia.ad.strategy;

import java.util.List;

/**
 * Whether a position shows an ad, and the candidate ads for it, in order.
 */
public class AdStrategy {
    /**
     * False unless the config sets it.
     */
    private boolean show;
    private String adPosition;
    private List<AdDisplay> displays;

    public boolean isShow() {
        return show;
    }

    public String getAdPosition() {
        return adPosition;
    }

    /**
     * The only field here that can be changed after the config is loaded.
     */
    public void setAdPosition(String adPosition) {
        this.adPosition = adPosition;
    }

    public List<AdDisplay> getDisplays() {
        return displays;
    }
}
