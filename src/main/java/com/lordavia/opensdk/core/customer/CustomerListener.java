package com.lordavia.opensdk.core.customer;

/**
 * Carries no data; it only signals that user information was updated.
 */
public interface CustomerListener {
    /**
     * 用户信息更新事件回调接口
     */
    void onUpdate();

    /**
     * Opens the customer service; implementations do that in onUpdate.
     */
    default void open() {
        onUpdate();
    }
}
