/*
 * Operations that every payment channel implements. PayManager forwards purchase, subscribe2 and
 * restore to purchase, subscribe and consumeOrder here.
 */
package com.lordavia.opensdk.core.pay;

import com.lordavia.opensdk.core.pay.dto.PayOrder;

public interface BasePayService {
    /**
     * 是否支持某个操作类型
     */
    Boolean isProductSupported(PayService.ProductType type);

    void purchase(PayOrder order, PayManager.PayResultCallback callback);

    void subscribe(PayOrder payPayResult, PayManager.PayResultCallback callback);

    void consumeOrder(String orderNo);
 }
