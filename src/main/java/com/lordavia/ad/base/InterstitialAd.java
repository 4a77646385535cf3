/*
 * Base for ads shown on demand that notify listeners of shown, rewarded, error and close events.
 * Shown and rewarded events reach only listeners that implement RewardAdListener, after the parent
 * class's handler has run. An optional fallback controller takes over the container on the first
 * error, which requires detachView to have recorded that container first.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.lordavia.ad.AdController;

import java.util.ArrayList;

/**
 * An ad shown on demand with show(Activity), such as a reward video. RewardAdListeners also hear
 * when it is shown and when it rewards.
 */
public abstract class InterstitialAd extends IntermediateAd {
    protected Context context;
    protected String unitId;
    /**
     * Used at most once, because onAdError clears it before running it.
     */
    private AdController fallback;
    private ViewGroup container;

    public interface RewardAdListener extends AdListener {
        default void onRewarded() {
        }

        default void onShown() {
        }
    }

    private interface Call {
        void on(RewardAdListener l);
    }

    public InterstitialAd(Context context, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    public void show(Activity activity) {
        onShow(activity);
    }

    public void onShow(Activity activity) {
    }

    protected boolean shouldHoldLoad() {
        return false;
    }

    protected void onAdCached() {
    }

    /**
     * The controller that runs in this ad's container when this ad fails.
     */
    public void setAdController(AdController controller) {
        this.fallback = controller;
    }

    @Override
    public void detachView(ViewGroup group) {
        super.detachView(group);
        // The container is recorded after the parent has handled detachView; a fallback controller
        // is shown in it.
        container = group;
    }

    private void tell(Call call) {
        if (listeners == null) return;
        // Iterates over a copy, and listeners without the reward interface are skipped.
        for (AdListener l : new ArrayList<>(listeners)) {
            if (l instanceof RewardAdListener) call.on((RewardAdListener) l);
        }
    }

    @Override
    protected void onAdShown() {
        super.onAdShown();
        tell(RewardAdListener::onShown);
    }

    @Override
    protected void onAdRewarded() {
        super.onAdRewarded();
        tell(RewardAdListener::onRewarded);
    }

    @Override
    protected void onAdError(String error) {
        super.onAdError(error);
        // Clearing it first means a second error from this ad does not run the fallback again. If
        // no container was recorded, the fallback is dropped unused.
        AdController next = fallback;
        fallback = null;
        if (next != null && container != null) next.showIn(container);
    }

    /**
     * Unlike shown and rewarded events, the close event reaches every listener.
     */
    protected void onAdClose() {
        if (listeners == null) return;
        for (AdListener l : new ArrayList<>(listeners)) {
            l.onClosed();
        }
    }
}
