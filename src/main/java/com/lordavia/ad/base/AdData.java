/*
 * A bare AbstractAd whose only setup is storing the unit id it is given.
 */
package com.lordavia.ad.base;

/**
 * An ad that is only data: its unit id and the network's key and secret.
 */
public class AdData extends AbstractAd {
    public AdData(String unitId) {
        setUnitId(unitId);
    }
}
