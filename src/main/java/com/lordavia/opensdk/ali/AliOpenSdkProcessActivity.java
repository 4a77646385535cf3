/*
 * Runs the Alipay OAuth step inside a short-lived activity. onCreate fetches the shared
 * AliLoginService and the app id extra, the first onResume calls startAuth to hand off to the
 * Alipay client, and authCallback turns the client's answer into a LoginResult delivered through
 * the service. Any later onResume posts a 200 ms delayed message that reports a failure unless a
 * result has arrived by then. This covers a return from Alipay with no callback, and every outcome
 * ends in finish().
 */
package com.lordavia.opensdk.ali;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.OpenAuthTask;
import com.lordavia.opensdk.core.AlipayInstallChecker;
import com.lordavia.opensdk.core.login.LordaviaLoginManager;
import com.lordavia.opensdk.core.login.entiy.LoginMode;
import com.lordavia.opensdk.core.login.entiy.LoginResult;
import com.lordavia.opensdk.core.ui.BaseProcessActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AliOpenSdkProcessActivity extends BaseProcessActivity {


    private String appId;
    private AliLoginService loginService;
    private LoginTimeoutHandler timeoutHandler;
    private boolean resultReceived = false;
    private boolean authStarted = false;

    /**
     * Sets resultReceived first so the pending timeout message does nothing; success needs both
     * OpenAuthTask.OK and a non-empty auth_code, otherwise onFail reports a FAIL result.
     */
    private OpenAuthTask.Callback authCallback = new OpenAuthTask.Callback() {
        @Override
        public void onResult(int resultStatus, String memo, Bundle args) {
            resultReceived = true;
            if (resultStatus == OpenAuthTask.OK) {
                String authCode = args == null ? null : (String) args.get("auth_code");
                if (TextUtils.isEmpty(authCode)) {
                    onFail(LoginResult.CODE_ALI_ONRESULT_AUTH_CODE_NULL, "auth_code 为空 memo:" + memo);
                } else {
                    LoginResult loginResult = new LoginResult(LoginResult.Result.SUCCESS, LoginResult.CODE_SUCCESS, "登录成功");
                    loginResult.setLoginInfo(new LoginResult.ThreeLoginInfo(LoginMode.Mode.ZHIFUBAO).setZfbAuthCode(authCode));
                    loginService.deliverResult(loginResult);
                    finish();
                }
            } else {
                onFail(LoginResult.CODE_ALI_ONRESULT_FAIL, "登录返回错误--resultCode:" + resultStatus + ",memo:" + memo);
            }
        }
    };


    public void startAuth() {
        if (TextUtils.isEmpty(appId) || loginService == null) {
            onFail(LoginResult.CODE_ALI_ERROR_NOT_INIT, "未配置AliLoinService 或者 appid  schem 为空");
            return;
        }
        // A missing Alipay client is reported through deliverError, which reaches the listener's
        // onError, rather than as onFail's FAIL result, and a toast is shown.
        if (!AlipayInstallChecker.isInstalled(this)) {
            loginService.deliverError(LoginResult.CODE_ALI_ERROR_NOT_INSTALL, "未安装支付宝客户端");
            Toast.makeText(this, com.lordavia.opensdk.core.R.string.alipay_no, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        try {
            Map<String, String> params = new HashMap<>();
            String url = "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=" + appId + "&scope=auth_user&state=init";
            params.put("url", url);
            new OpenAuthTask(this).execute(getString(R.string.alipay_scheme), OpenAuthTask.BizType.AccountAuth, params, authCallback, false);
            // Set only after execute returns without throwing, so the next onResume schedules the
            // timeout check instead of starting auth again.
            authStarted = true;
        } catch (Exception e) {
            onFail(LoginResult.CODE_ALI_AUTHTASK_EXCEPTION, "OpenAuthTask 执行出错");
        }
    }

    /**
     * Failures go through deliverResult with a FAIL status, so the listener's onSuccess receives
     * them; with a null loginService nothing is delivered but the activity still finishes.
     */
    void onFail(int code, String errorMsg) {
        LoginResult loginResult = new LoginResult(LoginResult.Result.FAIL, code, errorMsg);
        if (loginService != null) {
            loginService.deliverResult(loginResult);
        }
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the registered ZHIFUBAO service to be an AliLoginService; appId comes
        // from the extra set by AliLoginService.login.
        loginService = (AliLoginService) LordaviaLoginManager.getInstance().getLoginService(LoginMode.Mode.ZHIFUBAO);
        appId = getIntent().getStringExtra("EXTRA_APPID");
        timeoutHandler = new LoginTimeoutHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: the first onResume starts auth. When the user comes back from Alipay, onResume
        // posts message 1 with a 200 ms delay, which gives authCallback that long to set
        // resultReceived.
        if(authStarted){
            timeoutHandler.sendEmptyMessageDelayed(1,200);
        }else{
            startAuth();
        }
    }

    private static class LoginTimeoutHandler extends Handler {
        private final WeakReference<AliOpenSdkProcessActivity> activityRef;

        private LoginTimeoutHandler(AliOpenSdkProcessActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AliOpenSdkProcessActivity activity = activityRef.get();
            if (activity == null || activity.isDestroyed()) return;
            switch (msg.what) {
                case 1:
                    // If a result was already delivered there is nothing to report; otherwise the
                    // login is closed as an unknown failure.
                    if (activity.resultReceived) return;
                    activity.onFail(LoginResult.CODE_ALI_ERROR_UNKNOWN, "未获取到登录结果");
                    break;
            }
        }
    }
}
