/*
 * Declares showing and hiding an ad in a given container, with each call addressed by an ad index.
 */
package com.lordavia.ad.base;

import android.view.ViewGroup;

/**
 * 广告位，管理广告显示过程
 */
public interface AdSlot2 {
    /**
     * 在容器中显示广告
     */
    public void showAd(ViewGroup container, int adIndex);
    public void hideAd(ViewGroup container, int adIndex);
}
