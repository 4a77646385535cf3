/*
 * Runs the QQ login flow on its own screen: onCreate checks the launch method and the app id,
 * finds the registered QQLoginService, creates a Tencent client and starts login. QQ's reply comes
 * back through onActivityResult to loginListener, which turns it into a LoginResult. Each outcome,
 * success or failure, goes to loginService.deliverResult, and then the activity finishes.
 */
package com.lordavia.opensdk.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lordavia.opensdk.core.login.LoginService;
import com.lordavia.opensdk.core.login.LordaviaLoginManager;
import com.lordavia.opensdk.core.login.entiy.LoginMode;
import com.lordavia.opensdk.core.login.entiy.LoginResult;
import com.lordavia.opensdk.core.ui.BaseProcessActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQOpenSdkProcessActivity extends BaseProcessActivity {

    private Tencent tencent;
    private String appId;

    private QQLoginService loginService;

    private void initTencent() {
        if (tencent == null) {
            tencent = Tencent.createInstance(appId, QQOpenSdkProcessActivity.this);
        }
    }

    /**
     * Any existing session is logged out first, and login is requested only when the client then
     * reports no valid session.
     */
    private void loginWithQQ(Activity activity) {
        if (tencent != null) {
            tencent.logout(this);
            if (!tencent.isSessionValid()) {
                tencent.login(activity, "all", loginListener);
            }
        }
    }

    private final IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // A null response casts to null without error and is handled by the check below.
            JSONObject jo = (JSONObject) response;

            if (response != null && jo.length() != 0) {
                try {

                    // getString throws JSONException when a key is missing, and that lands in the
                    // catch below with the get-info error code.
                    String token = jo.getString("access_token");
                    String expires = jo.getString("expires_in");
                    String openId = jo.getString("openid");

                    // Only the token and its expiry are checked for emptiness, and only the access
                    // token is copied into the result.
                    if ( TextUtils.isEmpty(token) || TextUtils.isEmpty(expires) )   {
                        notifyLoginFailure(LoginResult.CODE_QQ_TEO_NULL, "QQ登录异常token ， expires， openId有空值");
                        return;
                    }

                    LoginResult loginResult = new LoginResult(LoginResult.Result.SUCCESS, "登录成功");

                    LoginResult.ThreeLoginInfo loginInfo = new LoginResult.ThreeLoginInfo(LoginMode.Mode.QQ)
                            .setQqAccessToken(token);

                    loginResult.setLoginInfo(loginInfo);
                    loginService.deliverResult(loginResult);
                    finish();
                } catch (Exception e) {
                    notifyLoginFailure(LoginResult.CODE_QQ_GET_INFO_CATCH_ERROR, "QQ登录-getLoginUserInfo异常："+e.getMessage());
                }
            } else {
                notifyLoginFailure(LoginResult.CODE_QQ_RESULT_ERROR, "QQ登录失败 返回结果异常：" + response);
            }
        }

        @Override
        public void onError(UiError e) {
            notifyLoginFailure(LoginResult.CODE_QQ_ONERROR, e.errorMessage);
        }

        @Override
        public void onCancel() {
            notifyLoginFailure(LoginResult.CODE_LOGIN_CANCEL, "登录取消");
        }

        @Override
        public void onWarning(int code) {
        }
    };


    /**
     * Each failure path delivers a FAIL result with its own code and then closes the screen.
     */
    private void notifyLoginFailure(int errCode, String errMsg) {
        LoginResult loginResult = new LoginResult(LoginResult.Result.FAIL, errCode, errMsg);
        loginService.deliverResult(loginResult);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only these two request codes are handed to the Tencent SDK, which parses the reply and
        // calls loginListener.
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int method = getIntent().getIntExtra("EXTRA_METHOD", 0);
        appId = getIntent().getStringExtra("EXTRA_APP_ID");

        if (method == 1) {

            // The activity depends on the QQLoginService registered with the login manager;
            // started any other way, it throws before login begins.
            LoginService registered = LordaviaLoginManager.getInstance().getLoginService(LoginMode.Mode.QQ);
            if (registered instanceof QQLoginService) {
                loginService = (QQLoginService) registered;
            } else {
                throw new RuntimeException("QQOpenSdkProcessActivity 仅能在QQLoingService中启动");
            }

            // 验证appID
            if (TextUtils.isEmpty(appId)) {
                // A missing app id is reported as a failure instead of reaching the Tencent SDK.
                LoginResult loginResult = new LoginResult(LoginResult.Result.FAIL, LoginResult.CODE_QQ_ERROR_NO_APPID, "未配置app id");
                loginService.deliverResult(loginResult);
                finish();
                return;
            }
            // The Tencent client here uses this activity as its context and is separate from the
            // one held by QQLoginService.
            initTencent();
            loginWithQQ(QQOpenSdkProcessActivity.this);
        } else if (method == 2) {
            // Method 2, like every code other than 1, throws, so only login is handled.
            throw new RuntimeException("QQOpenSdkProcessActivity 未实现分享");
        } else {
            throw new RuntimeException("QQOpenSdkProcessActivity 不支持该处理方式");
        }
    }
}
