package com.lordavia.opensdk.core.customer;

/**
 * A customer-service channel the app can open, such as WechatCustomerService.
 */
public interface CustomerListener {
    /**
     * Opens the customer service.
     */
    void open();
}
