/*
 * Contract that PayManager implements. Channels are added by PayType, each with an OrderRequester
 * that creates orders as RxJava Observables. Payments are then started by purchase, subscribe2 or
 * the dialog-driven requestOrder. The Huawei query methods and handleIntent reach channel-specific
 * services.
 */
package com.lordavia.opensdk.core.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lordavia.opensdk.core.pay.dto.PayOrder;
import com.lordavia.opensdk.core.pay.dto.PayResult;

import io.reactivex.Observable;

import java.util.Collection;

/**
 * 支付服务接口
 */
public interface PayService {

    /**
     * 创建支付订单接口
     */
    interface OrderRequester {

        Observable<PayOrder> queryOrder(String productId, int slot, ProductType productType);

        /**
         * 创建订单
         * @param productId 商品ID
         * @param slot 产品档位
         * @param result 支付结果
         * @param productType 产品类型
         */
        Observable<PayResult> createOrder(String productId, int slot,PayResult result, ProductType productType);
    }

    /**
     * 操作类型 "单次购买"和"订阅"
     */
    public enum ProductType{
        PURCHASE,SUBSCRIBE
    }

    /**
     * Returns the service so that channel additions can chain.
     */
    PayService addChannel(PayChannel channel);

    /**
     * Shows a pay-type choice on the given Activity and reports the outcome through
     * resultCallback.
     */
    void requestOrder(Activity context, PayManager.PayResultCallback resultCallback,
                             String productIdWechat, String productIdAli, ProductType productType);

    boolean hasChannel(PayChannel.PayType type);

    /**
     * True if any added channel supports the product type.
     */
    boolean isSupported(ProductType productType);

    /**
     * 查询Huawei商品
     * @param activity 显示弹框用的Activity
     * @param productSet 商品ID集合
     * @param subscriptionSet 订阅商品ID集合
     * @param callback  查询结果回调
     */
    void queryProducts(Activity activity,Collection<String> productSet,
                       Collection<String> subscriptionSet, HuaweiPayService.SubscriptionListCallback callback);

    /**
     * 查询用户已购商品(Huawei)
     * @param activity 显示弹框用的Activity
     * @param isSubscription 是否查询订阅商品
     * @param callback 查询结果回调
     */
    void queryPurchases(Activity activity, boolean isSubscription, HuaweiPayService.ProductListCallback callback);

    /**
     * Must be called before any call that shows a toast or touches preferences.
     */
    void init( Context context);

    /**
     * Stored in SharedPreferences, so the flag persists across app restarts.
     */
    void setNeedCheckOrder(boolean needCheckOrder);

    /**
     * Forwards WeChat result intents to the WeChat channel's payment.
     */
    void handleIntent(Intent intent);

    /**
     * The first parameter picks the channel by PayType.
     */
    void purchase(PayChannel.PayType googlePay, PayOrder order, PayManager.PayResultCallback payResultCallback);

    /**
     * Consumes on the chosen channel with a null order number.
     */
    void restore(PayChannel.PayType googlePay);

    void subscribe2(PayChannel.PayType googlePay, PayOrder order, PayManager.PayResultCallback payResultCallback);
}
