/*
 * Top-level ad config. It has no setters, so it is read-only after deserialization.
 */
package com.lordavia.ad.strategy;

import java.util.List;

/**
 * The ad config (assets/config.json or the server's): placements, app ids per network, and the
 * networks whose events are sent to analytics.
 */
public class AdsConfig {
    private List<AdPlacement> ads;
    private List<AdAppIds> adAppIds;
    private boolean sample;
    private List<String> analysis;

    public List<AdPlacement> getAds() {
        return ads;
    }

    public List<AdAppIds> getAdAppIds() {
        return adAppIds;
    }

    public boolean isSample() {
        return sample;
    }

    /**
     * Exact, case-sensitive list membership. With analysis ["gromore"], "gromore" gives true,
     * while "GroMore" or null gives false.
     */
    public boolean canAnalysisAd(String adName) {
        return analysis != null && adName != null && analysis.contains(adName);
    }
}
