/*
 * Creates an AdController for a strategy. The constructor is package-private, so code outside the
 * package goes through this method.
 */
package com.lordavia.ad;

import com.lordavia.ad.strategy.AdStrategy;

/**
 * Builds the controller that runs a position's strategy. A null strategy gives a controller that
 * reports onAdFailed when it is shown.
 */
public class AdFactory {
    public static AdController create(AdStrategy strategy) {
        return new AdController(strategy);
    }
}
