/*
 * Base for a banner-style ad that keeps the context and unit id it was created with.
 */
package com.lordavia.ad.base;

import android.content.Context;

/**
 * A feed ad shown as a banner in a container. Subclasses load in detachView.
 */
public class BannerAd extends IntermediateAd {
    protected Context context;
    protected String unitId;

    public BannerAd(Context context, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    /**
     * Width in dp; 0 means the screen width.
     */
    public int getAdWidth() {
        // Returns 0 here; subclasses override this to give a fixed width.
        return 0;
    }
}
