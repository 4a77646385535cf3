/*
 * Carries out one Alipay payment in a short-lived activity and reports it to
 * AliPayChannel.notifyResult before finishing. onCreate picks the path from the intent.
 * EXTRA_ORDER_INFO runs PayTask.payV2 on a background thread whose result map is posted to
 * PayResultHandler. EXTRA_SIGN_INFO opens an alipays deep link with startActivityForResult and
 * treats the return as success after a delay. Both paths share payInfo and resultHandler, so
 * resultHandler is created before either starts.
 */
package com.lordavia.opensdk.ali;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.lordavia.opensdk.core.pay.PayChannel;
import com.lordavia.opensdk.core.pay.PayManager;
import com.lordavia.opensdk.core.pay.dto.PayResult;
import com.lordavia.opensdk.core.ui.BaseProcessActivity;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AliPayProcessActivity extends BaseProcessActivity {

    private String payInfo;
    private AliPayChannel payChannel;
    private PayResultHandler resultHandler;

    /**
     * payV2 blocks, so it runs off the main thread; the result comes back as message 1, so result
     * handling and finish() happen on the handler's looper.
     */
    private void payV2Async() {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(AliPayProcessActivity.this);
                Map<String, String> result = alipay.payV2(payInfo, false);

                Message msg = resultHandler.obtainMessage(1);
                msg.obj = result;
                msg.sendToTarget();
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void startSignInfoPay() {
        try {
            // The sign string is URL-encoded as UTF-8 before being appended as sign_params; if
            // encoding throws, the result is FAILED with code 1005 and the raw payInfo as message.
            String sign = URLEncoder.encode(new String(payInfo.getBytes(), StandardCharsets.UTF_8), "UTF-8");
            String url = "alipays://platformapi/startapp?appId=60000157&appClearTop=false&startMultApp=YES&sign_params=" + sign;
            Uri uri = Uri.parse(url);
            this.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), 256);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            PayResult result = new PayResult(PayResult.ResultStatus.FAILED, 1005, payInfo);
            payChannel.notifyResult(result);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return with request code 256 is reported as SUCCESS with code 1000 after 3000 ms,
        // whatever resultCode or data hold, and payInfo is passed as the message.
        if (requestCode == 256) {
            resultHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PayResult result = new PayResult(PayResult.ResultStatus.SUCCESS, 1000, payInfo);
                    payChannel.notifyResult(result);
                    finish();
                }
            },3000);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payChannel = (AliPayChannel) ((PayManager) PayManager.getInstance()).getPayService(PayChannel.PayType.ALI_PAY);
        resultHandler = new PayResultHandler(this);
        payInfo = getIntent().getStringExtra("EXTRA_ORDER_INFO");
        // Order info takes precedence; if neither extra is present, nothing is started or reported
        // here.
        if (payInfo != null) {
            payV2Async();
            return;
        }
        payInfo = getIntent().getStringExtra("EXTRA_SIGN_INFO");
        if (payInfo != null) {
            startSignInfoPay();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private static class PayResultHandler extends Handler {
        private final WeakReference<AliPayProcessActivity> activityRef;

        private PayResultHandler(AliPayProcessActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AliPayProcessActivity activity = activityRef.get();
            // A message that arrives after the activity is gone is dropped, so the channel's
            // callback gets no result for it.
            if (activity == null || activity.isDestroyed()) return;
            switch (msg.what) {
                case 1:
                    AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getMemo();
                    String resultStatus = payResult.getResultCode();
                    // 判断resultStatus 为9000则代表支付成功
                    PayResult payResult2;
                    // Example: resultCode 9000 maps to SUCCESS with code 1000; any other code,
                    // including null, maps to FAILED with code 1005, and both carry the memo as
                    // message.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        payResult2 = new PayResult(PayResult.ResultStatus.SUCCESS, 1000, resultInfo);
                    } else {
                        payResult2 = new PayResult(PayResult.ResultStatus.FAILED, 1005, resultInfo);
                    }
                    activity.payChannel.notifyResult(payResult2);
                    activity.finish();
                    break;
            }
        }
    }

}
