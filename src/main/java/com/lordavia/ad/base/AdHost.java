package com.lordavia.ad.base;

/**
 *     广告宿主，同时是AdFragmentHost和AdContainer。
 */
public interface AdHost extends AdFragmentHost, AdContainer{
}
