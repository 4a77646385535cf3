/*
 * Read-only config data for one unit: its type, id and name, filled on deserialization because
 * there are no setters.
 */
package com.lordavia.ad.strategy;

/**
 * One ad unit of the config: its type, id and name.
 */
public class AdUnit {
    protected String adType;
    protected String unitId;
    protected String unitName;

    public AdUnit() {
    }

    public String getAdType() {
        return adType;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getUnitName() {
        return unitName;
    }
}
