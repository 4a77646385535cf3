/*
 * Pairs a position name with its strategy. Both fields are set only when the config is
 * deserialized, since there are no setters.
 */
package com.lordavia.ad.strategy;

/**
 * A position of the app ("splash", "main_banner", ...) and the strategy that fills it.
 */
public class AdPlacement {
    private String position;
    private AdStrategy strategy;

    public String getPosition() {
        return position;
    }

    public AdStrategy getStrategy() {
        return strategy;
    }
}
