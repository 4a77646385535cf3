package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Huawei HMS IAP (billing SDK, not served by a registry). It answers unpaid: the user
 * owns nothing, the store has no catalog, and a purchase does not go through, unless a test's own
 * call to allowNextPurchase lets one purchase be paid. A paid purchase carries the SHA-256 digest
 * of its data as its signature (the server's stand-in verifies an order only once a test marks it
 * paid), and stays owned until it is consumed.
 */
public final class Iap {
    /**
     * One client serves the whole process, so owned purchases and the allowed flag are shared by
     * every Context and kept in memory only, gone when the process ends; HMS IAP keeps purchases
     * on its server.
     */
    private static final StandInClient CLIENT = new StandInClient();

    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return CLIENT;
    }

    /** For tests only: the next purchase started is paid. */
    public static synchronized void allowNextPurchase() {
        CLIENT.allowed = true;
    }

    public static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class StandInClient implements IapClient {
        private boolean allowed;
        private JSONObject pending;
        /** Paid purchases not yet consumed, as purchase JSON. */
        private final List<JSONObject> owned = new ArrayList<>();

        @Override
        public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
            return Task.succeeded(new ProductInfoResult(new ArrayList<>()));
        }

        @Override
        public synchronized Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
            List<String> data = new ArrayList<>();
            List<String> signatures = new ArrayList<>();
            for (JSONObject purchase : owned) {
                if (purchase.optInt("kind") == req.getPriceType()) {
                    data.add(purchase.toString());
                    signatures.add(sign(purchase.toString()));
                }
            }
            return Task.succeeded(new OwnedPurchasesResult(data, signatures));
        }

        @Override
        public synchronized Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
            for (Iterator<JSONObject> it = owned.iterator(); it.hasNext(); ) {
                JSONObject purchase = it.next();
                if (purchase.optString("purchaseToken").equals(req.getPurchaseToken())) {
                    it.remove();
                    return Task.succeeded(new ConsumeOwnedPurchaseResult(purchase.toString()));
                }
            }
            return Task.failed(new IapApiException(new Status(OrderStatusCode.ORDER_STATE_FAILED, "purchase not owned", null)));
        }

        @Override
        public synchronized Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
            // A product still owned and not consumed can be paid again here, while HMS IAP refuses
            // it with ORDER_PRODUCT_OWNED until it is consumed.
            if (!allowed) {
                return Task.failed(new IapApiException(new Status(OrderStatusCode.ORDER_STATE_FAILED,
                        "The payment did not go through", null)));
            }
            allowed = false;
            try {
                pending = new JSONObject().put("orderId", UUID.randomUUID().toString())
                        .put("productId", req.getProductId()).put("kind", req.getPriceType())
                        .put("developerPayload", req.getDeveloperPayload())
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Intent payScreen = new Intent("com.huawei.hms.iap.STAND_IN_PAY").putExtra("productId", req.getProductId());
            return Task.succeeded(new PurchaseIntentResult(new Status(0, null, payScreen)));
        }

        /** Ends the purchase that the payment screen was opened for. */
        @Override
        public synchronized PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
            // The intent is never read: whatever the payment screen returned, even a cancel or
            // null, ends the waiting purchase as paid, unlike HMS IAP, which reads the outcome
            // from it and reports a cancel as ORDER_STATE_CANCEL.
            if (pending == null) {
                return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_FAILED, "no purchase waiting", null, null);
            }
            JSONObject purchase = pending;
            pending = null;
            owned.add(purchase);
            return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, null, purchase.toString(), sign(purchase.toString()));
        }

        /** The store's subscription pages, which the stand-in names by an action only. */
        @Override
        public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
            Intent page = new Intent("com.huawei.hms.iap.STAND_IN_SUBSCRIPTIONS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("type", req.getType()).putExtra("productId", req.getSubscribeProductId());
            return Task.succeeded(new StartIapActivityResult(page));
        }
    }
}
