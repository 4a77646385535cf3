/*
 * Adds an empty setAdSize hook on top of AbstractAd, for subclasses to override.
 */
package com.lordavia.ad.base;

/**
 * 广告中间基类
 */
public abstract class IntermediateAd extends AbstractAd {

    public void setAdSize(int size){}
}
