/*
 * Holds an ordered list of ad units for one ad name and app id and picks the unit to use for a
 * requested position and type. findUnit tries three passes over the same list, each stopping at
 * the first unit with a non-empty id. List order, set by addUnits, therefore decides which unit
 * wins on a tie.
 */
package com.lordavia.ad.ids;

import android.text.TextUtils;

import com.lordavia.ad.strategy.AdAppIds;
import com.lordavia.ad.strategy.AdUnit;

import java.util.ArrayList;
import java.util.List;

public class AdUnitIds extends AdAppIds {
    public AdUnitIds(){}
    private List<AdUnit> units;

    /**
     * Appends the units in argument order, after any added earlier. Duplicates are kept.
     */
    public void addUnits(AdUnit... units) {
        if (this.units == null) {
            this.units = new ArrayList<>();
        }
        for (int i = 0; i < units.length; i++) {
            this.units.add(units[i]);
        }
    }

    /**
     * The first pass matches the unit name to the position exactly. If no match has a non-empty
     * id, the second pass matches the unit type to the type exactly. The third pass runs only when
     * the requested type contains "native" and takes the first unit whose type contains "native".
     * For example, position "feed" with type "native_big" and no exact matches returns the first
     * native unit. The result is null when the list is empty or unset, or when every pass fails.
     */
    public AdUnit findUnit(String position, String type) {
        AdUnit unit = null;
        if (units != null) {
            String unitId = null;
            String typeId = null;

            boolean requestNative = (type != null && type.contains("native"));

            for (AdUnit u : units) {
                // Each unit must have a non-null name and type, because equals is called on them
                // for every unit visited.
                if (!TextUtils.isEmpty(position) && u.getUnitName().equals(position)) {
                    unitId = u.getUnitId();
                } else {
                    continue;
                }
                if (!TextUtils.isEmpty(unitId)) {
                    unit = u;
                    break;
                }
            }
            if (TextUtils.isEmpty(unitId)) {
                for (AdUnit u : units) {
                    if (!TextUtils.isEmpty(type) && u.getAdType().equals(type)) {
                        typeId = u.getUnitId();
                    } else {
                        continue;
                    }
                    if (!TextUtils.isEmpty(typeId)) {
                        unit = u;
                        break;
                    }
                }
                //如果没有和name和type匹配的id，使用第一个native广告
                if (requestNative && TextUtils.isEmpty(unitId) && TextUtils.isEmpty(typeId)) {
                    for (AdUnit u : units) {
                        if (u.getAdType().contains("native")) {
                            unitId = u.getUnitId();
                        } else {
                            continue;
                        }
                        if (!TextUtils.isEmpty(unitId)) {
                            unit = u;
                            break;
                        }
                    }
                }

            }
        }
        return unit;
    }

    public List<AdUnit> getUnits() {
        return units;
    }

    /**
     * Fills the name and app id fields inherited from AdAppIds. The unit list stays unset until
     * addUnits is called.
     */
    public AdUnitIds(String adName, String appId){
        this.adName = adName;
        this.appId = appId;
    }

    @Override
    public String getAdName() {
        return adName;
    }
}
