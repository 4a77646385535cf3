/*
 * Drives one payment attempt after the user picks a channel in PayTypePopup: it checks the network
 * and app presence, shows a blocking progress dialog, asks the channel's OrderRequester for an
 * order, then hands the order to PayManager to purchase or subscribe. The payment result comes
 * back through handleResult, which logs analytics and, on success, passes the result to
 * PayManager.requestOrder before the caller's callback sees it. Activity, product, mode and
 * callback are fixed at construction; only the progress dialog is created lazily and shared
 * between the UI-thread setup, the observer and the result callbacks.
 */
package com.lordavia.opensdk.core.pay;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.lordavia.analyze.AnalyticsDispatcher;
import com.lordavia.opensdk.core.R;
import com.lordavia.opensdk.core.pay.dto.PayOrder;
import com.lordavia.opensdk.core.pay.dto.PayResult;
import com.lordavia.opensdk.core.pay.ui.PayProgressDialog;
import com.lordavia.opensdk.core.pay.ui.PayTypePopup;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 支付流程：选择支付方式、查询订单、发起支付并回调结果。
 */
class PayFlowController implements PayTypePopup.PayTypeListener {
    private final Activity activity;
    private final PayService.ProductType purchaseMode;
    private final PayManager.PayResultCallback resultCallback;
    private String productInfo;
    private final PayManager payManager;
    private final String productId;
    /**
     * Created on the UI thread by the first showProgress call and reused afterwards; every
     * selection handler calls showProgress before subscribing, and the observer dismisses the
     * dialog when the order query ends.
     */
    private PayProgressDialog progressDialog = null;

    public PayFlowController(Activity activity, PayManager.PayResultCallback resultCallback, String productInfo, String productId, PayService.ProductType purchaseMode) {
        this.activity = activity;
        this.resultCallback = resultCallback;
        this.productInfo = productInfo;
        this.payManager = (PayManager) PayManager.getInstance();
        this.productId = productId;
        this.purchaseMode = purchaseMode;
    }

    /**
     * Observer for the order query of one channel. A SignedOrder whose status is "signed" only
     * shows a toast and pays nothing. Any other order goes to startOrder, and a PurchaseOrder is
     * first stamped with this flow's productId.
     */
    private Observer<? super PayOrder> createObserver(final PayChannel.PayType payType) {
        return new Observer<PayOrder>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(PayOrder result) {
                if (result instanceof PayOrder.SignedOrder && "signed".equals(((PayOrder.SignedOrder) result).getStatus())) {
                    Toast.makeText(activity, R.string.has_subscribe_order, Toast.LENGTH_LONG).show();
                } else {
                    if (result instanceof PayOrder.PurchaseOrder) {
                        ((PayOrder.PurchaseOrder) result).setProductId(productId);
                    }
                    startOrder(payType, result);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Query failures end here with a toast; resultCallback is not called.
                progressDialog.dismiss();
                Toast.makeText(activity, R.string.order_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {
                progressDialog.dismiss();
            }
        };
    }

    /**
     * Binds the channel and the order number so the PayManager callback reaches handleResult with
     * both.
     */
    private PayManager.PayResultCallback createResultCallback(final PayChannel.PayType payType, final String out_trade_no) {
        return result -> handleResult(payType, out_trade_no, result);
    }

    /**
     * Failures log the result code and are forwarded to the caller after the dialog closes; the
     * empty-order-number, code 1002 and remaining branches all end the same way. Successes log
     * productInfo and go through PayManager.requestOrder first, and only its callback reaches
     * resultCallback.
     */
    private void handleResult(PayChannel.PayType payType, final String out_trade_no, final PayResult result) {
        if (result.getStatus() == PayResult.ResultStatus.FAILED) {
            AnalyticsDispatcher.getInstance().logEvent("pay_result", new String[]{"order_mode", payType.name()}
                    , new String[]{"result", result.getStatus().name()}
                    , new String[]{"reason", String.valueOf(result.getCode())});
            if (TextUtils.isEmpty(out_trade_no)) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                resultCallback.onPayResult(result);
                return;
            }
            if (result.getCode() == 1002) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                resultCallback.onPayResult(result);
                return;
            }
            // Any other failure on an order is passed on too.
            if (progressDialog != null)
                progressDialog.dismiss();
            resultCallback.onPayResult(result);
        } else {
            AnalyticsDispatcher.getInstance().logEvent("pay_result", new String[]{"order_mode", payType.name()}
                    , new String[]{"result", result.getStatus().name()}
                    , new String[]{"goodString", productInfo});

            ((PayManager) PayManager.getInstance()).requestOrder(payType, out_trade_no, result, purchaseMode, new PayManager.PayResultCallback() {
                @Override
                public void onPayResult(PayResult result) {
                    AnalyticsDispatcher.getInstance().logEvent("vip_delivery_result", new String[]{"order_mode", payType
                            .name()}, new String[]{"result", result.getStatus().name()});
                    // The dialog is closed here only when the activity is finishing; the caller's
                    // callback runs either way.
                    if (activity.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                    resultCallback.onPayResult(result);
                }
            });
        }
    }

    private void startOrder(PayChannel.PayType payType, PayOrder result) {
        // PURCHASE mode goes through PayManager.purchase and every other ProductType through
        // subscribe2, with the analytics order_type set to match.
        if (purchaseMode == PayService.ProductType.PURCHASE) {
            AnalyticsDispatcher.getInstance().logEvent("vip_order_result", new String[]{"order_mode", payType.name()}, new String[]{"order_type", "pay"});
            PayManager.getInstance().purchase(payType, result, createResultCallback(payType, result.getOrderNo()));
        } else {
            AnalyticsDispatcher.getInstance().logEvent("vip_order_result", new String[]{"order_mode", payType.name()}, new String[]{"order_type", "subscribe"});
            PayManager.getInstance().subscribe2(payType, result, createResultCallback(payType, result.getOrderNo()));
        }
    }

    private void showProgress() {
        // Dialog work runs through runOnUiThread; the dialog is made non-cancelable, so it closes
        // only through this flow's dismiss calls.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new PayProgressDialog(activity);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                }
                progressDialog.show();
            }
        });
    }

    @Override
    public void onAlipaySelected() {
        AnalyticsDispatcher.getInstance().logEventWithAttribute("vip_order", "order_mode", "ALI_PAY");
        // When ensureNetwork reports no network, nothing else happens here and no dialog is shown.
        if (!PayManager.ensureNetwork(activity)) return;
        // The installation check comes before showProgress, so a missing Alipay app gives a toast
        // and no dialog.
        if (AlipayUtils.isAlipayNotInstalled(activity)) {
            Toast.makeText(activity, R.string.alipay_no, Toast.LENGTH_SHORT).show();
        } else {
            showProgress();
            PayManager payManager = this.payManager;
            PayChannel.PayType payType = PayChannel.PayType.ALI_PAY;
            PayChannel payChannel = payManager.getChannel(payType);
            // The channel's requester receives the product info, the channel's slot and the
            // purchase mode; the observer then routes the order to startOrder under ALI_PAY.
            payChannel.getConfig().queryOrder(productInfo, payChannel.getSlot(), purchaseMode).subscribe(createObserver(payType));
        }
    }

    @Override
    public void onHuaweiSelected() {
        // Unlike the other two handlers, this one runs no app-installation check before the order
        // query.
        AnalyticsDispatcher.getInstance().logEventWithAttribute("vip_order", "order_mode", "HUAWEI_PAY");
        if (!PayManager.ensureNetwork(activity)) return;
        showProgress();
        PayManager payManager = this.payManager;
        PayChannel.PayType payType = PayChannel.PayType.HUAWEI_PAY;
        PayChannel payChannel = payManager.getChannel(payType);
        payChannel.getConfig().queryOrder(productInfo, payChannel.getSlot(), purchaseMode).subscribe(createObserver(payType));
    }

    @Override
    public void onWechatSelected() {
        AnalyticsDispatcher.getInstance().logEventWithAttribute("vip_order", "order_mode", "WECHAT_PAY");
        if (!PayManager.ensureNetwork(activity)) return;
        // The service registered for WECHAT_PAY is cast to WechatPayService to ask whether the
        // WeChat app is installed.
        WechatPayService payService = (WechatPayService) payManager.getPayService(PayChannel.PayType
                .WECHAT_PAY);
        if (payService.isWXAppInstalled()) {
            showProgress();
            PayManager payManager = this.payManager;
            PayChannel.PayType payType = PayChannel.PayType.WECHAT_PAY;
            PayChannel payChannel = payManager.getChannel(payType);
            payChannel.getConfig().queryOrder(productInfo, payChannel.getSlot(), purchaseMode).subscribe(createObserver(payType));
        } else {
            Toast.makeText(activity, R.string.no_wx, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Entry point of the flow: skipped when the activity is already destroyed; otherwise the popup
     * reports the user's choice back to this object's handlers.
     */
    void showPayTypeDialog() {
        if (activity.isDestroyed()) return;
        PayTypePopup popup = new PayTypePopup(activity, payManager, this, purchaseMode);
        popup.show();
    }
}
