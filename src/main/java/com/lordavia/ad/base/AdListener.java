/*
 * Callbacks for one ad's life. Every event defaults to doing nothing, so implementers override
 * only the ones they need.
 */
package com.lordavia.ad.base;

/**
 * Events of one ad. Every method is optional.
 */
public interface AdListener {
    default void onLoaded() {
    }

    default void onError(String error) {
    }

    default void onClicked() {
    }

    /**
     * The ad was closed by the user or has finished.
     */
    default void onClosed() {
    }
}
