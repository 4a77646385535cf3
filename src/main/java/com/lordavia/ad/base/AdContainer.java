/*
 * Declares a container that takes a marker listener and can be switched on or off with setActive.
 */
package com.lordavia.ad.base;

import androidx.annotation.NonNull;

/**
 * 广告容器
 */
public interface AdContainer {
    interface ContainerListener{}
    public void setListener(@NonNull ContainerListener listener);

    /**
     * 控制该Container是否可用
     */
    public void setActive(boolean active);
}
