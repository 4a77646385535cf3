/*
 * Routes Alipay payments. purchase and subscribe store the callback, require a
 * PayOrder.SignedOrder, and launch AliPayProcessActivity with the order's getStatus() value.
 * purchase puts it under EXTRA_ORDER_INFO and subscribe under EXTRA_SIGN_INFO, and that key
 * selects the activity's payment path. The activity reports back through notifyResult, which
 * delivers once and then drops the callback.
 */
package com.lordavia.opensdk.ali;

import android.content.Context;
import android.content.Intent;

import com.lordavia.opensdk.core.pay.PayManager;
import com.lordavia.opensdk.core.pay.PayService;
import com.lordavia.opensdk.core.pay.ZhifubaoPayService;
import com.lordavia.opensdk.core.pay.dto.PayOrder;
import com.lordavia.opensdk.core.pay.dto.PayResult;

public class AliPayChannel implements ZhifubaoPayService {

    private Context context;
    private PayManager.PayResultCallback callback;
    private boolean supported;

    /**
     * supported tells whether subscriptions can be paid here; one-time purchases always can.
     */
    public AliPayChannel(Context context, boolean supported) {
        this.context = context;
        this.supported = supported;
    }

    private boolean checkPayInfo(PayOrder order) {
        // Any other order type fails at once through notifyResult with code 1009, which also
        // clears the callback just stored.
        if (!(order instanceof PayOrder.SignedOrder)) {
            notifyResult(new PayResult(PayResult.ResultStatus.FAILED, 1009, "支付宝订单信息有误！"));
            return false;
        }
        return true;
    }

    @Override
    public void purchase(PayOrder order, PayManager.PayResultCallback callback) {
        // Stored before validation so a rejected order still reaches this callback.
        this.callback = callback;
        if (!checkPayInfo(order)) return;
        PayOrder.SignedOrder signedOrder = (PayOrder.SignedOrder) order;
        context.startActivity(new Intent(context, AliPayProcessActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_ORDER_INFO", signedOrder.getStatus()));
    }

    @Override
    public void subscribe(PayOrder order, PayManager.PayResultCallback callback) {
        this.callback = callback;
        if (!checkPayInfo(order)) return;
        PayOrder.SignedOrder signedOrder = (PayOrder.SignedOrder) order;
        context.startActivity(new Intent(context, AliPayProcessActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_SIGN_INFO", signedOrder.getStatus()));
    }

    @Override
    public void consumeOrder(String orderNo) {

    }

    @Override
    public Boolean isProductSupported(PayService.ProductType productType) {
        // One-time purchases always return true; any other type returns the constructor's
        // supported flag.
        if(productType == PayService.ProductType.PURCHASE){
            return true;
        }
        return supported;
    }

    void notifyResult(PayResult payResult) {
        // Clearing after delivery makes a second result for the same payment a no-op until
        // purchase or subscribe sets a new callback.
        if (callback == null) return;
        callback.onPayResult(payResult);
        callback = null;
    }

}
