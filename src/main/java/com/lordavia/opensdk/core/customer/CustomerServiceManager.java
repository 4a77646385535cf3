/*
 * Keeps one process-wide holder for a single customer-service channel, created lazily on first
 * request.
 */
package com.lordavia.opensdk.core.customer;

/**
 * Holds the app's customer-service channel (such as WechatCustomerService). Without one,
 * getCustomerService returns null and callers fall back to their own contact options.
 */
public class CustomerServiceManager {
    private static CustomerServiceManager instance;
    private CustomerListener service;

    /**
     * Synchronized, so two threads asking at once still share a single instance.
     */
    public static synchronized CustomerServiceManager getInstance() {
        if (instance == null) {
            instance = new CustomerServiceManager();
        }
        return instance;
    }

    /**
     * Replaces any earlier channel; passing null clears it, so getCustomerService returns null
     * again.
     */
    public void setCustomerService(CustomerListener service) {
        this.service = service;
    }

    public CustomerListener getCustomerService() {
        return service;
    }
}
