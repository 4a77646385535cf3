/*
 * payV2 ignores orderInfo and showLoading and opens no payment screen.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's PayTask (billing SDK, not served by a registry). It answers unpaid: every
 * payment ends with resultStatus 6001 (not paid), unless a test's own call to allowNextPayment
 * lets one payment through with 9000.
 */
public class PayTask {
    private static boolean allowed;

    public PayTask(Activity activity) {
    }

    /** For tests only: the next payment is paid. */
    public static synchronized void allowNextPayment() {
        allowed = true;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        synchronized (PayTask.class) {
            result.put("resultStatus", allowed ? "9000" : "6001");
            result.put("memo", allowed ? "paid" : "The payment did not go through");
            allowed = false;
        }
        return result;
    }
}
