/*
 * Extra queries for the Huawei channel, reached through PayManager's queryProducts and
 * queryPurchases, with results delivered by callback. consumePurchase is also used by PayManager
 * to consume an order after a 10015 result.
 */
package com.lordavia.opensdk.core.pay;

import android.app.Activity;

import com.lordavia.opensdk.core.pay.dto.PayRequest;
import com.lordavia.opensdk.core.pay.dto.ProductItem;

import java.util.Collection;
import java.util.List;

public interface HuaweiPayService extends BasePayService {
    void queryProducts(Activity activity,
                       Collection<String> productSet,
                       Collection<String> subscriptionSet,
                       SubscriptionListCallback callback);
    void queryPurchases(Activity activity, boolean isSubscription, ProductListCallback callback);

    void consumePurchase(String orderNo, PayManager.PayResultCallback callback);

    /**
     * Carries the ProductItem list produced by queryProducts.
     */
    interface SubscriptionListCallback {
        void onSuccess(List<ProductItem> list);
        void onFail(String errMsg);
    }

    /**
     * Carries the PayRequest list produced by queryPurchases; PayManager calls onSuccess(null)
     * when no Huawei channel has been added.
     */
    interface ProductListCallback {
        void onSuccess(List<PayRequest> list);
        void onFail(String errMsg);
    }
}
