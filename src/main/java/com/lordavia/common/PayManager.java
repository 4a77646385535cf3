/*
 * Wires the app's pay channels into opensdk's PayService and restores Huawei purchases that were
 * paid but not yet delivered. initPayment must run first. It builds the shared order requester
 * from VipPayHelper and keeps the Huawei service and channel in static fields. startHuaweiPay then
 * uses those fields to ask the server to deliver each held purchase and to consume it afterwards.
 */
package com.lordavia.common;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.util.BroadcastUtils;
import com.lordavia.commonui.vip.VipPayHelper;
import com.lordavia.opensdk.ali.AliPayChannel;
import com.lordavia.opensdk.core.R;
import com.lordavia.opensdk.core.pay.PayChannel;
import com.lordavia.opensdk.core.pay.PayService;
import com.lordavia.opensdk.core.pay.dto.PayRequest;
import com.lordavia.opensdk.core.pay.dto.PayResult;
import com.lordavia.opensdk.huawei.pay.HuaweiPayService;

import java.util.List;

import io.reactivex.Observable;

/**
 * The app's payment set-up: the pay channels the app has, each with the server's order requester.
 */
public class PayManager extends VipPayHelper {
    /**
     * Static and set only by initPayment; startHuaweiPay does nothing while it is null.
     */
    private static PayService.OrderRequester orderRequester;
    private static HuaweiPayService huaweiPayService;
    private static PayChannel huaweiChannel;

    /**
     * Registers Huawei IAP and Alipay with opensdk's PayManager, both asking the server for orders
     * and verifying purchases through VipPayHelper's requester.
     */
    public static void initPayment(Application application) {
        // Fully qualified because this class is also named PayManager.
        PayService payService = com.lordavia.opensdk.core.pay.PayManager.getInstance();
        payService.init(application);
        // One requester serves both channels, so Huawei and Alipay orders go through the same
        // createOrder.
        orderRequester = createPayService();
        huaweiPayService = new HuaweiPayService(application, true);
        // The Huawei service and channel are kept in fields so that a restore can consume a
        // purchase and pass the channel's slot.
        huaweiChannel = new PayChannel.PayChannelBuilder<HuaweiPayService>()
                .setPayment(huaweiPayService).setConfig(orderRequester).build();
        payService.addChannel(huaweiChannel)
                .addChannel(new PayChannel.PayChannelBuilder<AliPayChannel>()
                        .setPayment(new AliPayChannel(application, true)).setConfig(orderRequester).build());
    }

    /**
     * Huawei purchases that the store still holds (paid, but not yet delivered) are sent to the
     * server again, so the user gets the VIP they paid for. userInitiated shows the outcome.
     */
    public static void startHuaweiPay(Activity activity, boolean userInitiated) {
        PayService payService = com.lordavia.opensdk.core.pay.PayManager.getInstance();
        // Returns silently, with no toast even when userInitiated, if initPayment has not run or
        // no user is logged in.
        if (orderRequester == null || !CommonApi.getUserManager().isLoggedIn()) {
            return;
        }
        payService.queryPurchases(activity, false, new com.lordavia.opensdk.core.pay.HuaweiPayService.ProductListCallback() {
            @Override
            public void onSuccess(List<PayRequest> list) {
                // A null list is treated like an empty one: nothing to restore.
                if (list == null || list.isEmpty()) {
                    if (userInitiated) Toast.makeText(activity, R.string.no_purchase_to_restore, Toast.LENGTH_SHORT).show();
                    return;
                }
                for (PayRequest request : list) {
                    // Each held purchase is recast as a successful PayResult: the request's title
                    // becomes the trade number and its description the receipt, and createOrder
                    // receives it with the channel's slot.
                    PayResult paid = new PayResult(PayResult.ResultStatus.SUCCESS);
                    paid.setTradeNo(request.getTitle());
                    paid.setReceipt(request.getDescription());
                    Observable<PayResult> verified = orderRequester.createOrder(null, huaweiChannel.getSlot(), paid, request.getChannel());
                    // Outcomes: code 10015 consumes the purchase, then broadcasts and toasts; any
                    // other success broadcasts and toasts without consuming; a non-success result
                    // stops silently; an error toasts order_error when userInitiated.
                    verified.subscribe(result -> {
                        // 10015: delivered by the server, and the consumable is consumed here.
                        if (result.getCode() == 10015) {
                            // The consume callback's result is ignored, and the broadcast below
                            // runs whatever it is.
                            huaweiPayService.consumePurchase(paid.getTradeNo(), consumed -> { });
                        } else if (result.getStatus() != PayResult.ResultStatus.SUCCESS) {
                            return;
                        }
                        BroadcastUtils.notifyEvent(4);
                        if (userInitiated) Toast.makeText(activity, R.string.purchase_restored, Toast.LENGTH_SHORT).show();
                    }, e -> {
                        if (userInitiated) Toast.makeText(activity, R.string.order_error, Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onFail(String errMsg) {
                // The store's error text is shown as it came.
                if (userInitiated) Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
