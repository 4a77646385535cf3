/*
 * Base for a banner placed into a container that keeps its context and unit id, storing the id in
 * both codeId and placementId. loadInto only calls detachView.
 */
package com.lordavia.ad.base;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A banner placed in a container. Subclasses load in detachView.
 */
public abstract class PlainAd extends IntermediateAd {
    protected Context context;
    protected String codeId;
    protected String placementId;

    public PlainAd(Context context, String unitId) {
        this.context = context;
        this.codeId = unitId;
        this.placementId = unitId;
    }

    public void onDestroy() {
    }

    public void loadInto(ViewGroup parent) {
        detachView(parent);
    }
}
