/*
 * Connects the SDK's pay interface to HMS in-app purchases. Price and ownership queries call the
 * IAP client directly and merge two asynchronous results. Purchase, subscription and consumption
 * requests instead start HuaweiPayProcessActivity with an EXTRA_PROCESS_METHOD code: 1 for buying,
 * 2 for consumeOrder and 3 for consumePurchase. Each query builds its own QueryTracker and result
 * list, and every callback first marks its half done and reports to the caller only when both
 * halves are finished. Pay results go the other way: purchase, subscribe and consumePurchase store
 * the callback in listener, and checkOrderInfo or consumeProduct later pass a PayResult to
 * notifyResult, which delivers it once and then clears it.
 */
package com.lordavia.opensdk.huawei.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.lordavia.opensdk.core.pay.PayManager;
import com.lordavia.opensdk.core.pay.PayProvider;
import com.lordavia.opensdk.core.pay.PayService;
import com.lordavia.opensdk.core.pay.PayService.ProductType;
import com.lordavia.opensdk.core.pay.dto.PayOrder;
import com.lordavia.opensdk.core.pay.dto.PayRequest;
import com.lordavia.opensdk.core.pay.dto.PayResult;
import com.lordavia.opensdk.core.pay.dto.ProductItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

/**
 * 和华为支付的交互服务类
 */
public class HuaweiPayService implements PayProvider {

    /**
     * Used to build the IAP client for product queries and to start the processing activity;
     * because every intent sets FLAG_ACTIVITY_NEW_TASK, this need not be an Activity context.
     */
    private final Context context;

    /**
     * A single pending callback shared by purchase, subscribe and consumePurchase; each of those
     * calls replaces it, so a request started before the previous result arrives takes that result
     * over, and notifyResult clears it after one delivery.
     */
    private PayManager.PayResultCallback listener;                        // 付款结果回调接口


    public HuaweiPayService(Context context, boolean autoConsume) {
        this.context = context;

    }

    // 记录商品查询和订阅查询是否都已结束
    private static class QueryTracker {
        private boolean productQueryDone = false;

        private boolean subscribeQueryDone = false;

        /**
         * True only after both halves have set their flag, so the callback that finishes first
         * returns silently and the one that finishes second does the reporting.
         */
        private boolean isComplete() {
            return productQueryDone && subscribeQueryDone;
        }
    }

    /**
     * Failure path for queryProducts: the message comes from an IapApiException, otherwise it
     * stays "unKnown". Once both queries are done, it reports success if the other query already
     * added items and failure with this message if not. For example, if the product query returns
     * 3 items and the subscription query then fails, onSuccess gets those 3 items; if both fail,
     * onFail gets the second failure's message.
     */
    private void notifyProductQueryResult(Exception e, List<ProductItem> allLits,
                                          final QueryTracker tracker,
                                          final SubscriptionListCallback listener) {
        String msg = "unKnown";
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException) e;
            int iapReturnCode = apiException.getStatusCode();
            msg = apiException.getMessage();
        }
        if (tracker.isComplete()) {
            if (allLits.size() > 0) {
                listener.onSuccess(allLits); // 至少有一个信息查到了
            } else {
                listener.onFail(msg);  // 都是失败的原因
            }
        }
    }

    /**
     * Closes the activity only when it is the Huawei processing screen, so passing any other
     * activity leaves it open.
     */
    private void finishProcessActivity(Activity activity) {
        if (activity instanceof HuaweiPayProcessActivity) {
            activity.finish();
        }
    }

    /**
     * 检查华为订单信息结构
     */
    private boolean checkOrderInfo(PayOrder orderInfo) {
        // Only a PurchaseOrder carries the order number and product id that the intents need; any
        // other PayOrder, or null, gets a FAILED result through notifyResult before the caller
        // returns.
        if (!(orderInfo instanceof PayOrder.PurchaseOrder)) {
            notifyResult(new PayResult(PayResult.ResultStatus.FAILED, 1009, "华为订单信息有误！"));
            return false;
        }

        return true;
    }


    /**
     * 订阅查询成功回调
     */
    private void onSubscribeQuerySuccess(final QueryTracker tracker, final List allLits, final ProductListCallback listener, OwnedPurchasesResult ownedPurchasesResult) {
        // The flag is set before collecting, so collectOwnedPurchases sees the finished state when
        // this is the later of the two queries.
        tracker.subscribeQueryDone = true;
        collectOwnedPurchases(tracker, ProductType.SUBSCRIBE, ownedPurchasesResult, allLits, listener);
    }

    /**
     * 订阅查询失败回调
     */
    private void onSubscribeQueryFailure(final QueryTracker tracker, final List allLits, final ProductListCallback listener, Exception e) {
        // A failure still counts as finished; without this, the tracker could not complete and the
        // caller would not hear back.
        tracker.subscribeQueryDone = true;
        notifyOwnedFailure(e, tracker, ProductType.SUBSCRIBE, allLits, listener);
    }

    /**
     * 商品查询成功回调
     */
    private void onPurchaseQuerySuccess(final QueryTracker tracker, final List allLits, final ProductListCallback listener, OwnedPurchasesResult ownedPurchasesResult) {
        // Same ordering as the subscription half: mark done first, then collect.
        tracker.productQueryDone = true;
        collectOwnedPurchases(tracker, ProductType.PURCHASE, ownedPurchasesResult, allLits, listener);
    }


    /**
     * 商品查询失败回调
     */
    private void onPurchaseQueryFailure(final QueryTracker tracker, final List allLits, final ProductListCallback listener, Exception e) {
        // Marks the owned-item half finished even though it failed, so the subscription half can
        // still report.
        tracker.productQueryDone = true;
        notifyOwnedFailure(e, tracker, PayService.ProductType.PURCHASE, allLits, listener);
    }

    /**
     * 返回已拥有商品查询的失败结果
     */
    private void notifyOwnedFailure(Exception e, final QueryTracker tracker, ProductType productType, List<PayRequest> allLists, ProductListCallback listener) {
        // Uses the same merge rule as notifyProductQueryResult, applied to owned purchases. A
        // failed half yields onSuccess when the other half added purchase records, and onFail with
        // this exception's message otherwise.
        String msg = "unKnown";
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException) e;
            apiException.getStatus();
            int returnCode = apiException.getStatusCode();
            msg = apiException.getMessage();
        }
        if (tracker.isComplete()) {
            if (allLists.size() > 0) {
                listener.onSuccess(allLists); // 至少有一个信息查到了
            } else {
                listener.onFail(msg);  // 都是失败的原因
            }
        }
    }

    /**
     * 收集已拥有的商品信息
     */
    private void collectOwnedPurchases(final QueryTracker tracker, ProductType productType, OwnedPurchasesResult result, List<PayRequest> allLists, ProductListCallback listener) {
        //判断返回对象不为空
        if (null != result && null != result.getInAppPurchaseDataList()) {
            // Purchase data strings and signatures are read at the same index i, so the two lists
            // must be the same length and in matching order. Each pair becomes one PayRequest,
            // with the raw purchase JSON as its title and its signature as its description.
            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                //遍历获取每个档期信息
                String signature = result.getInAppPurchaseDataList().get(i);   // PayRequestData-InAppPurchaseData
                String inAppSignature = result.getInAppSignature().get(i);
                PayRequest item = new PayRequest(productType);
                item.setTitle(signature);
                item.setDescription(inAppSignature);
                allLists.add(item);
            }
        }
        // Reports once both halves are done, whatever the list holds, so the caller can receive
        // onSuccess with an empty list.
        if (tracker.isComplete()) {
            listener.onSuccess(allLists); // 至少有一个信息查到了
        }
    }

    /**
     * 收集产品（消耗品，订阅商品）的商品信息
     */
    private void collectProductInfo(ProductInfoResult result, List<ProductItem> allList, final QueryTracker tracker, SubscriptionListCallback listener) {
        // Called when either product-info query succeeds; both calls append to the same list, so
        // the final list mixes consumable and subscription items.
        List<ProductInfo> productInfoList = result.getProductInfoList();
        DecimalFormat df = new DecimalFormat("#0.00");

        for (ProductInfo info : productInfoList) {
            ProductItem item = new ProductItem();
            item.setProductId(info.getProductId());
            item.setCurrency(info.getCurrency());
            // Prices come in micro units, so they are divided by one million and formatted with
            // two decimals. For example, 6990000 becomes "6.99", and 500000 becomes "0.50" because
            // of the leading 0 in the pattern.
            item.setPrice(df.format(info.getMicrosPrice() / 1e6)); // 如果为0，是不是没获取到
            item.setOriginalPrice(df.format(info.getOriginalMicroPrice() / 1e6));
            allList.add(item);
        }

        // As on the owned-purchase path, success is reported once both halves are done, even if
        // the list is empty.
        if (tracker.isComplete()) {
            listener.onSuccess(allList); // 至少有一个信息查到了
        }
    }

    /**
     * 从华为服务器查询商品信息
     * @param productIds    消耗商品ID
     * @param subscriptionIds    订阅商品ID
     * @param listener      查询结果监听器
     */
    @Override
    public void queryProducts(final Activity activity, Collection<String> productIds, Collection<String> subscriptionIds,
                              final SubscriptionListCallback listener) {
        // A fresh tracker and list on each call keep separate queries apart; the anonymous
        // callbacks below capture both.
        final QueryTracker tracker = new QueryTracker();
        final List<ProductItem> allLits = new ArrayList<>();
        // 构造查询商品信息的请求对象
        ProductInfoReq consumeReq = new ProductInfoReq();

        // The collections are copied into new ArrayLists; a null collection throws
        // NullPointerException here, before any request is sent.
        consumeReq.setProductIds(new ArrayList<>(productIds));

        // 调用收藏商品信息接口
        Task<ProductInfoResult> consumeTask = Iap.getIapClient(context).obtainProductInfo(consumeReq);
        // This request sets no price type, unlike the subscription request below.
        consumeTask.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult productInfoResult) {
                // 获取收藏商品信息成功，处理商品信息
                tracker.productQueryDone = true;

                collectProductInfo(productInfoResult, allLits, tracker, listener);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // 收藏商品信息接口调用失败
                tracker.productQueryDone = true;

                notifyProductQueryResult(e, allLits, tracker, listener);
            }
        });

        // 订阅商品参数
        ProductInfoReq subReq = new ProductInfoReq();
        // priceType：商品类型：0：消耗商品；1：非消耗商品；2：订阅商品。
        subReq.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        // 商品ID列表
        subReq.setProductIds(new ArrayList<>(subscriptionIds));

        // 调用收藏商品信息接口
        Task<ProductInfoResult> subTask = Iap.getIapClient(context).obtainProductInfo(subReq);
        // Both requests are sent without waiting for each other, so their callbacks can arrive in
        // either order; the shared tracker decides which one reports.
        subTask.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult productInfoResult) {
                // 获取收藏商品信息成功，处理商品信息
                tracker.subscribeQueryDone = true;
                collectProductInfo(productInfoResult, allLits, tracker, listener);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                tracker.subscribeQueryDone = true;
                // 收藏商品信息接口调用失败
                notifyProductQueryResult(e, allLits, tracker, listener);
            }
        });

    }

    /**
     * 从华为服务器查询已购商品信息
     *
     * @param ignoreSubscription    是否忽路订阅信息
     */
    @Override
    public void queryPurchases(final Activity activity, boolean ignoreSubscription,
                               final ProductListCallback listener) {
        // Owned purchases from both queries are gathered here as PayRequest objects, and this list
        // is shared by all four callbacks.
        final List<PayRequest> allLits = new ArrayList<>();
        final QueryTracker tracker = new QueryTracker();
        //订阅商品查询参数
        if (!ignoreSubscription) {
            OwnedPurchasesReq subReq = new OwnedPurchasesReq();
            //设置要查询的商品类型，PriceType=2表示为订阅
            subReq.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
            Task<OwnedPurchasesResult> subTask = Iap.getIapClient(activity).obtainOwnedPurchases(subReq);
            //调用订阅商品查询接口
            subTask.addOnSuccessListener(subscribeQuerySuccessListener ->
                    onSubscribeQuerySuccess(tracker, allLits, listener, subscribeQuerySuccessListener))
                    .addOnFailureListener(querySubscribeFailedListener ->
                            onSubscribeQueryFailure(tracker, allLits, listener, querySubscribeFailedListener));
        } else {
            // With subscriptions skipped, this half is marked finished in advance, so the
            // owned-item query alone completes the tracker and reports.
            tracker.subscribeQueryDone = true;
        }
        //商品查询（消耗品或非消耗品）参数
        OwnedPurchasesReq ownedReq = new OwnedPurchasesReq();

        // This request sets no price type, unlike the subscription request, and it builds the
        // client from the activity rather than the stored context.
        Task<OwnedPurchasesResult> ownedTask = Iap.getIapClient(activity).obtainOwnedPurchases(ownedReq);
        ownedTask.addOnSuccessListener(productQuerySuccessListener ->
                onPurchaseQuerySuccess(tracker, allLits, listener, productQuerySuccessListener))
                .addOnFailureListener(queryPurchaseFailedListener ->
                        onPurchaseQueryFailure(tracker, allLits, listener, queryPurchaseFailedListener));
    }

    /**
     * 华为订阅
     *
     * @param listener  订单结果回调通知
     */
    @Override
    public void subscribe(PayOrder orderInfo, PayManager.PayResultCallback listener) {
        // The callback is stored before validation so that a failure from checkOrderInfo reaches
        // this caller.
        this.listener = listener;

        if (!checkOrderInfo(orderInfo)) return;

        PayOrder.PurchaseOrder order = (PayOrder.PurchaseOrder) orderInfo;

        // Uses method code 1 with the subscription price type, handing the order number and
        // product id to the processing activity.
        Intent intent = new Intent(context, HuaweiPayProcessActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_PROCESS_METHOD", 1)
                .putExtra("EXTRA_PRICE_TYPE", IapClient.PriceType.IN_APP_SUBSCRIPTION)
                .putExtra("EXTRA_OUT_TRADE_NO", order.getOrderNo())
                .putExtra("EXTRA_PRODUCT_ID", order.getProductId());
        context.startActivity(intent);

    }

    @Override
    public void consumeOrder(String productId) {
        // Method code 2 passes only the product id and stores no callback, so any result goes to
        // whatever listener an earlier call left set.
        Intent intent = new Intent(context, HuaweiPayProcessActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_PROCESS_METHOD", 2)
                .putExtra("EXTRA_PRODUCT_ID", productId);
        context.startActivity(intent);

    }

    @Override
    public void consumePurchase(String purchase, PayManager.PayResultCallback listener) {
        this.listener = listener;
        InAppPurchaseData inAppPurchaseData = null;
        String purchaseToken = null;
        try {
            // Parses the purchase string as HMS purchase JSON; on JSONException the stack trace is
            // printed and purchaseToken stays null.
            inAppPurchaseData = new InAppPurchaseData(purchase);
            purchaseToken = inAppPurchaseData.getPurchaseToken();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a token no activity is started, and the stored callback receives no result.
        if (purchaseToken == null) {
            return;
        }
        // Method code 3 reuses the EXTRA_PRODUCT_ID key to carry the purchase token rather than a
        // product id.
        Intent intent = new Intent(context, HuaweiPayProcessActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_PROCESS_METHOD", 3)
                .putExtra("EXTRA_PRODUCT_ID", purchaseToken);
        context.startActivity(intent);
    }

    @Override
    public void purchase(PayOrder orderInfo, PayManager.PayResultCallback listener) {
        this.listener = listener;

        if (!checkOrderInfo(orderInfo)) return;

        PayOrder.PurchaseOrder order = (PayOrder.PurchaseOrder) orderInfo;

        // Same launch as subscribe, but with the consumable price type.
        Intent intent = new Intent(context, HuaweiPayProcessActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_PROCESS_METHOD", 1)
                .putExtra("EXTRA_PRICE_TYPE", IapClient.PriceType.IN_APP_CONSUMABLE)
                .putExtra("EXTRA_OUT_TRADE_NO", order.getOrderNo())
                .putExtra("EXTRA_PRODUCT_ID", order.getProductId());
        context.startActivity(intent);
    }

    @Override
    public Boolean isProductSupported(ProductType productType) {
        // Every product type is reported as supported.
        return true;
    }


    /**
     * 消耗已购买的商品，完成后发送支付结果并关闭处理界面
     *
     * @param purchaseToken 订单的purchaseToken
     */
    void consumeProduct(Activity activity, String purchaseToken) {
        //构造商品消耗请求对象
        ConsumeOwnedPurchaseReq mReq = new ConsumeOwnedPurchaseReq();
        //消耗品商品的purchaseToken字段
        mReq.setPurchaseToken(purchaseToken);
        // 商品发放结果验证标识
        mReq.setDeveloperChallenge("android client consume");
        //调用消耗接口
        Task<ConsumeOwnedPurchaseResult> mTask = Iap.getIapClient(activity).consumeOwnedPurchase(mReq);
        // Both outcomes deliver a PayResult through notifyResult before closing the processing
        // activity, so the caller's callback runs before the screen finishes.
        mTask.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
                    @Override
                    public void onSuccess(ConsumeOwnedPurchaseResult consumeOwnedPurchaseResult) {
                        consumeOwnedPurchaseResult.getConsumePurchaseData();
                        notifyResult(new PayResult(PayResult.ResultStatus.SUCCESS));
                        finishProcessActivity(activity);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        String msg = null;
                        // The failure message includes the IAP status code and message when the
                        // exception is an IapApiException; any other exception contributes only
                        // its own message.
                        if (e instanceof IapApiException) {
                            IapApiException apiException = (IapApiException) e;
                            apiException.getStatus();
                            int returnCode = apiException.getStatusCode();
                            msg = "hms消耗商品失败 iapApiException :" + "returnCode=" + returnCode + ", msg=" + apiException.getMessage();
                        } else {
                            msg = "hms消耗商品失败 error : " + e.getMessage();
                        }
                        // Every consumption failure is reported with this one error code, and the
                        // message carries the detail.
                        PayResult payResult = new PayResult(PayResult.ResultStatus.FAILED, 10018, msg);
                        notifyResult(payResult);
                        finishProcessActivity(activity);
                    }
                }
        );
    }

    /**
     * 判断监听器存在，则发送支付结果
     * 发送后{@link HuaweiPayService#listener}监听器会被置空，需要重新赋值。
     */
    void notifyResult(PayResult result) {
        // Clearing after delivery gives one result per stored callback; a result that arrives with
        // no callback set is dropped, so purchase, subscribe or consumePurchase must set it again.
        if (null != this.listener) {
            this.listener.onPayResult(result);
            this.listener = null;
        }
    }

}
