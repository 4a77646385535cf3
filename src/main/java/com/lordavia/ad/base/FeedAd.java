/*
 * Base for feed ads that load a batch into a container and render one at a time by index. The
 * load-state helpers only rename TimedAd's canShow, isPending and pending markers. A single
 * Listener slot receives the loaded ad and its count, and AdController fills that slot to render
 * the first ad.
 */
package com.lordavia.ad.base;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A list of feed ads: loadAndShow loads them, renderAt puts one in a container.
 */
public abstract class FeedAd extends TimedAd {
    protected Context context;
    protected String codeId;
    /**
     * Holds one listener: setListener replaces the previous one, and passing null clears it.
     */
    private Listener listener;

    public interface Listener {
        void onAdsLoaded(FeedAd ad, int count);
    }

    public FeedAd(Context context, String unitId, String adType) {
        this.context = context;
        this.codeId = unitId;
        // The ad type is stored through the inherited setter when the ad is constructed.
        setAdType(adType);
    }

    public void loadAndShow(ViewGroup container, int adCount) {
    }

    public void renderAt(ViewGroup container, int index) {
    }

    public void renderCard(ViewGroup parent, int layout) {
    }

    public void renderStrip(ViewGroup parent, int layout) {
    }

    protected boolean canLoad() {
        return canShow();
    }

    protected boolean isLoading() {
        return isPending();
    }

    protected void startLoading() {
        markPending();
    }

    protected void stopLoading() {
        clearPending();
    }

    /**
     * Width in dp; 0 means the screen width.
     */
    protected int getExpressWidth() {
        return 0;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
