/*
 * Starts one HMS IAP request chosen by EXTRA_PROCESS_METHOD and, for purchases, turns the answer
 * into a PayResult. onCreate takes the Huawei pay service from PayManager and dispatches. A
 * purchase goes through createPurchaseIntent, the HMS checkout screen and onActivityResult, and
 * finishWith then hands the result to the service before closing. The subscription pages are
 * started and this activity closes straight away, with nothing reported. A consume request is
 * handed to the service with this activity as host.
 */
package com.lordavia.opensdk.huawei.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.lordavia.opensdk.core.pay.PayChannel;
import com.lordavia.opensdk.core.pay.PayManager;
import com.lordavia.opensdk.core.pay.dto.PayResult;
import com.lordavia.opensdk.core.ui.BaseProcessActivity;

/**
 * Hosts one HMS IAP round trip for HuaweiPayService. EXTRA_PROCESS_METHOD 1 buys EXTRA_PRODUCT_ID
 * at EXTRA_PRICE_TYPE with EXTRA_OUT_TRADE_NO as the developer payload; 2 opens the subscription
 * pages (one subscription's when EXTRA_PRODUCT_ID is given); 3 consumes the purchase whose token
 * is in EXTRA_PRODUCT_ID.
 */
public class HuaweiPayProcessActivity extends BaseProcessActivity {
    /**
     * Request code that ties the checkout's answer in onActivityResult to the purchase started
     * here.
     */
    private static final int REQUEST_PURCHASE = 6666;
    private HuaweiPayService payService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is fetched through PayManager's HUAWEI_PAY entry and cast, so that channel's
        // registered service has to be a HuaweiPayService.
        payService = (HuaweiPayService) ((PayManager) PayManager.getInstance()).getPayService(PayChannel.PayType.HUAWEI_PAY);
        String productId = getIntent().getStringExtra("EXTRA_PRODUCT_ID");
        // A missing method extra reads as 0 and ends in the final branch.
        int method = getIntent().getIntExtra("EXTRA_PROCESS_METHOD", 0);
        if (method == 1) {
            purchase(productId);
        } else if (method == 2) {
            openSubscriptions(productId);
        } else if (method == 3) {
            // For this method, the product-id extra carries the purchase token to consume.
            payService.consumeProduct(this, productId);
        } else {
            // Unknown methods close the screen at once and report nothing.
            finish();
        }
    }

    private void purchase(String productId) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        // Without an EXTRA_PRICE_TYPE extra the purchase is made as a consumable.
        req.setPriceType(getIntent().getIntExtra("EXTRA_PRICE_TYPE", IapClient.PriceType.IN_APP_CONSUMABLE));
        req.setDeveloperPayload(getIntent().getStringExtra("EXTRA_OUT_TRADE_NO"));
        // On success, the status opens the HMS checkout and its answer comes back to
        // onActivityResult under REQUEST_PURCHASE; on failure, a FAILED result with code 1005 and
        // the exception message is reported and the screen closes.
        Iap.getIapClient(this).createPurchaseIntent(req)
                .addOnSuccessListener(result -> result.getStatus().startResolutionForResult(this, REQUEST_PURCHASE))
                .addOnFailureListener(e -> finishWith(new PayResult(PayResult.ResultStatus.FAILED, 1005, e.getMessage())));
    }

    private void openSubscriptions(String productId) {
        StartIapActivityReq req = new StartIapActivityReq();
        // An empty or null product id opens the subscription manager; any other id opens that
        // subscription's edit page.
        if (TextUtils.isEmpty(productId)) {
            req.setType(StartIapActivityReq.TYPE_SUBSCRIBE_MANAGER_ACTIVITY);
        } else {
            req.setType(StartIapActivityReq.TYPE_SUBSCRIBE_EDIT_ACTIVITY);
            req.setSubscribeProductId(productId);
        }
        Iap.getIapClient(this).startIapActivity(req)
                .addOnSuccessListener(result -> result.startActivity(this));
        // Closes without waiting for startIapActivity, and no PayResult is sent to the service on
        // this path.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers to other request codes go to the default handling and produce no PayResult.
        if (requestCode != REQUEST_PURCHASE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Read through the IAP client, which decodes the checkout answer from the returned intent.
        PurchaseResultInfo info = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
        if (info.getReturnCode() == OrderStatusCode.ORDER_STATE_SUCCESS) {
            // The purchase JSON and its signature are what the server verifies.
            PayResult result = new PayResult(PayResult.ResultStatus.SUCCESS);
            result.setTradeNo(info.getInAppPurchaseData());
            result.setReceipt(info.getInAppDataSignature());
            finishWith(result);
        } else if (info.getReturnCode() == OrderStatusCode.ORDER_STATE_CANCEL) {
            finishWith(new PayResult(PayResult.ResultStatus.FAILED, 1002, info.getErrMsg()));
        } else {
            finishWith(new PayResult(PayResult.ResultStatus.FAILED, 1005, info.getErrMsg()));
        }
    }

    private void finishWith(PayResult result) {
        // The service is told before the screen finishes, so its listener sees the result while
        // this activity still exists.
        payService.notifyResult(result);
        finish();
    }
}
