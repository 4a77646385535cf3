/*
 * Declares the sink for ad events, each with a name and key/value string pairs.
 */
package com.lordavia.ad.analytics;

/**
 * Receives ad events (adReq, adLoaded, adShow, adClick, adError, adRewarded) with their
 * key/value pairs. The Application may implement it.
 */
public interface AdAnalytics2 {
    void logEvent(String action, String[]... keyValuePairs);
}
