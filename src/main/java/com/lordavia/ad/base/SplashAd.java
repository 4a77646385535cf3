/*
 * Base for native ads that load a batch into a container and draw into a parent. canLoad,
 * isLoading, markLoading and clearLoading only rename TimedAd's canShow, isPending and pending
 * markers.
 */
package com.lordavia.ad.base;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A list of native ads: load fetches them, renderSplash draws them into a parent.
 */
public abstract class SplashAd extends TimedAd {
    protected Context context;
    protected String unitId;

    public SplashAd(Context context, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    public void renderSplash(ViewGroup parent, int layout) {
    }

    public void load(ViewGroup container, int adCount) {
    }

    protected boolean canLoad() {
        return canShow();
    }

    protected boolean isLoading() {
        return isPending();
    }

    protected void markLoading() {
        markPending();
    }

    protected void clearLoading() {
        clearPending();
    }

    /**
     * Width in dp; 0 means the screen width.
     */
    protected int getAdWidth() {
        // Returns 0 here; subclasses override this to give a fixed width.
        return 0;
    }
}
