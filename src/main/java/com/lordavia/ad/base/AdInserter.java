/*
 * Declares one operation that inserts an ad into a parent view at a given child index.
 */
package com.lordavia.ad.base;

import android.view.ViewGroup;

/**
 * 负责广告的插入操作
 */
public interface AdInserter {
    void insertAd(final ViewGroup parent, final int index);
}
