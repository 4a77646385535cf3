/*
 * Declares the one callback an Activity implements to hear that an ad was attached to it.
 */
package com.lordavia.ad;

/**
 * An Activity that wants to know when AdManager.showAdNow has placed an ad in it.
 */
public interface ActivityAdHost {
    void onAdAttach();
}
