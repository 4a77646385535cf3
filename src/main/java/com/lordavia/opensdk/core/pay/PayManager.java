/*
 * Lazily created singleton that keeps one PayChannel per PayType and routes payment calls to that
 * channel's BasePayService. init must be called first, because it supplies the Context for toasts
 * and network checks and creates the SharedPreferences. purchase, subscribe2 and restore each
 * check that the channel and its payment exist, then that the network is up, before delegating.
 * The dialog-driven requestOrder hands off to PayFlowController. The package-private requestOrder
 * creates the order through the channel's OrderRequester and turns the emitted PayResult into a
 * callback.
 */
package com.lordavia.opensdk.core.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.lordavia.opensdk.core.R;
import com.lordavia.opensdk.core.pay.dto.PayOrder;
import com.lordavia.opensdk.core.pay.dto.PayResult;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PayManager implements PayService {
    private Context context;
    private static PayService instance;
    /**
     * A later addChannel with the same type replaces the earlier channel.
     */
    private final Map<PayChannel.PayType, PayChannel> channels = new HashMap<>();
    private SharedPreferences preferences;

    private PayManager() {
    }

    /**
     * Shows the no-network toast and returns false when isNetworkAvailable fails; callers then
     * return early without calling their callback.
     */
    public static boolean ensureNetwork(Context context) {
        if (!isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.work_no, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // 华为支付返回10015时由客户端消耗该订单
    private boolean handleHuaweiResult(String orderNo, int code, PayResultCallback callback) {
        // Any code other than 10015 is left to the normal path in onNext.
        if (code != 10015) {
            return false;
        }
        // getPayService needs a Huawei channel to be registered, since it dereferences the map
        // entry directly.
        final BasePayService payService = ((PayManager) getInstance()).getPayService(PayChannel.PayType.HUAWEI_PAY);
        // If the Huawei payment is not a HuaweiPayService, this returns false and the original
        // result is passed on unchanged.
        if (payService instanceof HuaweiPayService) {
            ((HuaweiPayService) payService).consumePurchase(orderNo, new PayResultCallback() {
                @Override
                public void onPayResult(PayResult payResult) {
                    // Status is SUCCESS in both branches because the purchase itself succeeded;
                    // the code tells them apart. It is 10017 when the consume succeeded, and
                    // 10016, with the consume's own code and message, when it failed.
                    PayResult result = new PayResult(PayResult.ResultStatus.SUCCESS);
                    if (payResult.getStatus() == PayResult.ResultStatus.SUCCESS) {
                        result.setCode(10017);
                        result.setMessage("华为支付购买成功，并客户端消耗成功");
                    } else {
                        result.setCode(10016);
                        result.setMessage("华为支付购买成功，但客户端消耗失败"
                                + " code:" + payResult.getCode()
                                + ",msg:" + payResult.getMessage());
                    }
                    result.getMessage();
                    callback.onPayResult(result);
                }
            });
            // True means the callback will be called from the consume callback instead of by
            // onNext.
            return true;
        }
        return false;
    }


    /**
     * params is the PayResult handed to createOrder; its trade number, not the emitted one, is
     * used when a 10015 result needs consuming.
     */
    private Observer<? super PayResult> createPayObserver(PayResult params, PayResultCallback callback) {
        return new Observer<PayResult>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(PayResult payResult) {
                // Example: an emitted code 10015 with a Huawei channel present triggers
                // consumePurchase and skips the direct callback; any other code goes straight to
                // the callback.
                if (handleHuaweiResult(params.getTradeNo(), payResult.getCode(), callback)) {
                    return;
                }
                callback.onPayResult(payResult);
            }

            @Override
            public void onError(Throwable t) {
                // A stream error becomes a FAILED result with code 1008, so errors still reach the
                // callback.
                PayResult payResult = new PayResult(PayResult.ResultStatus.FAILED);
                payResult.setMessage("Request PayResult error");
                payResult.setCode(1008);
                callback.onPayResult(payResult);
            }

            @Override
            public void onComplete() {

            }
        };
    }

    public static synchronized PayService getInstance() {
        if (null == instance) {
            instance = new PayManager();
        }
        return instance;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // False when there is no ConnectivityManager or no active network; a connection that is
        // still being set up counts as available.
        return info != null && info.isConnectedOrConnecting();
    }

    @Override
    public void setNeedCheckOrder(boolean needCheckOrder) {
        // Needs init first, which creates preferences; apply writes the flag asynchronously.
        preferences.edit().putBoolean("KEY_NEED_CHECK_ORDER", needCheckOrder).apply();
    }

    @Override
    public void queryProducts(Activity activity, Collection<String> productSet, Collection<String> subscriptionSet, HuaweiPayService.SubscriptionListCallback callback) {
        // Does nothing, and never calls the callback, when no Huawei channel has been added. The
        // Huawei channel's payment must implement HuaweiPayService for the cast.
        if (channels.get(PayChannel.PayType.HUAWEI_PAY) != null) {
            ((HuaweiPayService) channels.get(PayChannel.PayType.HUAWEI_PAY)
                    .getPayment()).queryProducts(activity, productSet, subscriptionSet, callback);
        }
    }

    @Override
    public void queryPurchases(Activity activity, boolean isSubscription, HuaweiPayService.ProductListCallback callback) {
        if (channels.get(PayChannel.PayType.HUAWEI_PAY) != null) {
            ((HuaweiPayService) channels.get(PayChannel.PayType.HUAWEI_PAY)
                    .getPayment()).queryPurchases(activity, isSubscription, callback);
        } else {
            // Unlike queryProducts, this reports a missing Huawei channel as success with a null
            // list.
            callback.onSuccess(null);
        }
    }

    @Override
    public void purchase(PayChannel.PayType payType, PayOrder order, PayResultCallback payResultCallback) {
        // Each failed check shows the not-initialised toast and returns without calling
        // payResultCallback; the channel check runs before the network check.
        if (channels.get(payType) == null || channels.get(payType).getPayment() == null) {
            Toast.makeText(context, R.string.not_init_paymode, Toast.LENGTH_LONG).show();
            return;
        }
        if(!ensureNetwork(context))return;

        channels.get(payType).getPayment().purchase(order, payResultCallback);
    }


    @Override
    public void requestOrder(Activity context, PayResultCallback resultCallback, String productIdWechat, String productIdAli, ProductType productType) {
        // Fails fast with RuntimeException when no channel has been added or when any channel
        // lacks the OrderRequester config that order creation needs.
        if (channels.size() == 0) {
            throw new RuntimeException("当前没有配置支付服务，请配置后调用！");
        }

        for (PayChannel c : channels.values()) {
            if (!c.hasConfig()) {
                throw new RuntimeException(c.getType() + " 没有setOrderObservableRequester ，请设置后调用！");
            }
        }
        // Both product ids and the product type are passed on to the controller, which shows the
        // pay-type dialog.
        PayFlowController controller = new PayFlowController(context, resultCallback, productIdWechat, productIdAli, productType);
        controller.showPayTypeDialog();

    }

    @Override
    public void subscribe2(PayChannel.PayType payType, PayOrder order, PayResultCallback payResultCallback) {
        // Uses the same guards, in the same order, as purchase, then calls subscribe on the
        // channel's payment.
        if (channels.get(payType) == null || channels.get(payType).getPayment() == null) {
            Toast.makeText(context, R.string.not_init_paymode, Toast.LENGTH_LONG).show();
            return;
        }
        if(!ensureNetwork(context))return;
        channels.get(payType).getPayment().subscribe(order, payResultCallback);
    }

    @Override
    public boolean isSupported(ProductType productType) {
        // False when no channel has been added; otherwise true as soon as one channel supports the
        // type.
        for (PayChannel channel : channels.values()) {
            if (channel.isSupported(productType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void restore(PayChannel.PayType payType) {
        if (channels.get(payType) == null || channels.get(payType).getPayment() == null) {
            Toast.makeText(context, R.string.not_init_paymode, Toast.LENGTH_LONG).show();
            return;
        }
        if(!ensureNetwork(context))return;
        // Passes null as the order number.
        channels.get(payType).getPayment().consumeOrder(null);
    }

    @Override
    public void handleIntent(Intent intent) {
        // Ignored when the WeChat channel or its payment is missing; the payment must implement
        // WechatPayService for the cast.
        if (channels.get(PayChannel.PayType.WECHAT_PAY) != null
                && channels.get(PayChannel.PayType.WECHAT_PAY).getPayment() != null) {
            ((WechatPayService) channels.get(PayChannel.PayType.WECHAT_PAY).getPayment()).handleIntent(intent);
        }
    }

    @Override
    public void init(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = context.getSharedPreferences( "LORDAVIA_PAY_DEFAULT",0);
    }

    @Override
    public boolean hasChannel(PayChannel.PayType type) {
        // True once the type has been added, even if its payment is null.
        return channels.get(type) != null;
    }

    @Override
    public PayService addChannel(PayChannel channel) {
        channels.put(channel.getType(), channel);
        // Returns the shared singleton so that calls can chain.
        return instance;
    }

    public PayChannel getChannel(PayChannel.PayType channelType) {
        return channels.get(channelType);
    }

    public BasePayService getPayService(PayChannel.PayType type) {
        // Unlike getChannel, this throws NullPointerException for a type that was never added.
        return channels.get(type).getPayment();
    }

    /**
     * Package-private step that runs after a pay type is chosen; the channel must be added and
     * configured. createOrder receives the channel's slot, and subscribing starts the request,
     * whose result createPayObserver routes to the callback.
     */
    void requestOrder(PayChannel.PayType payType,String productId, PayResult payOrder, ProductType productType, PayResultCallback callback) {
        PayChannel channel = getChannel(payType);
        channel.getConfig().createOrder(productId, channel.getSlot(), payOrder, productType).subscribe(createPayObserver(payOrder,callback));
    }

    /**
     * A single callback that receives both success and failure results as one PayResult.
     */
    public static interface PayResultCallback {
        void onPayResult(PayResult callback);
    }

}
