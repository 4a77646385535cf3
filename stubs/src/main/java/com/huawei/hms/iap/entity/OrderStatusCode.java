package com.huawei.hms.iap.entity;

/** Stand-in for HMS IAP (billing SDK, not served by a registry): result codes. */
public interface OrderStatusCode {
    int ORDER_STATE_SUCCESS = 0;
    int ORDER_STATE_FAILED = -1;
    int ORDER_STATE_CANCEL = 60000;
}
