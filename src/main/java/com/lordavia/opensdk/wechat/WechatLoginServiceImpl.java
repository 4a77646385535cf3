/*
 * Implements WeChat login. login stores the listener and sends a SendAuth request. WeChat's reply
 * later comes back as an intent that WXBaseEntryActivity passes to handleIntent, which decodes it
 * and reports to the stored listener. Both paths share one lazily created IWXAPI. Only the
 * not-installed case uses onError. Every other outcome, including cancel and denial, reaches
 * onSuccess as a LoginResult marked SUCCESS or FAIL.
 */
package com.lordavia.opensdk.wechat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lordavia.opensdk.core.login.LoginService;
import com.lordavia.opensdk.core.login.WechatLoginService;
import com.lordavia.opensdk.core.login.entiy.LoginMode;
import com.lordavia.opensdk.core.login.entiy.LoginResult;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatLoginServiceImpl implements WechatLoginService {
    private String appId;

    private Context appContext;

    private IWXAPI api;


    /**
     * Set on each login call, so a later login replaces it and only the latest caller hears the
     * next response.
     */
    private LoginService.LoginListener callback;

    @Deprecated
    public static WechatLoginService getInstance(Application context, String appId, String appSignature) {
        // The first call's arguments fix the shared instance, and later calls return it and ignore
        // their own arguments.
        if (instance == null) instance = new WechatLoginServiceImpl(context, appId, appSignature);
        return instance;
    }

    private static WechatLoginService instance;


    private WechatLoginServiceImpl(Context appContext, String appId, String appSignature) {
        this.appContext = appContext;
        this.appId = appId;

    }

    private IWXAPI getApi() {
        // Created on first use, so construction does no WeChat work. Both login and handleIntent
        // go through here.
        if (api == null) api = WXAPIFactory.createWXAPI(appContext, appId);
        return api;
    }

    @Override
    public void logout() {

    }

    private void notifyError(int code, String errorMsg) {
        if (callback != null) callback.onError(code, errorMsg);
    }

    private void notifyFail(int code, String errorMsg) {
        // Failures are delivered through onSuccess, so listeners must inspect the LoginResult's
        // FAIL state and code.
        if (callback != null) callback.onSuccess(new LoginResult(LoginResult.Result.FAIL, code, errorMsg));
    }

    @Override
    public void handleIntent(Intent intent) {
        // onReq is left empty, and only responses from WeChat are acted on.
        getApi().handleIntent(intent, new IWXAPIEventHandler() {
            //            微信发送请求到第三方应用时，会回调到该方法
            @Override
            public void onReq(BaseReq baseReq) {
            }

            //            第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
            @Override
            public void onResp(BaseResp baseResp) {
                // ERR_OK from an auth request gives success with the code. ERR_OK of another type,
                // or any unlisted errCode, gives CODE_WX_ERROR_UNKNOWN with errCode in the
                // message. Cancel and denial get their own codes.
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // The cast to SendAuth.Resp is only valid after this type check.
                        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                            //拿到了微信返回的code
                            String code = ((SendAuth.Resp) baseResp).code;
                            LoginResult result = new LoginResult(LoginResult.Result.SUCCESS, "登录成功");
                            // The authorization code travels in a ThreeLoginInfo tagged with the
                            // WECHAT mode.
                            result.setLoginInfo(new LoginResult.ThreeLoginInfo(LoginMode.Mode.WECHAT).setWeixinCode(code));

                            if (callback != null) callback.onSuccess(result);
                        } else {
                            notifyFail(LoginResult.CODE_WX_ERROR_UNKNOWN, "微信登录未知错误：" + baseResp.errCode);
                        }
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                        notifyFail(LoginResult.CODE_LOGIN_CANCEL, "登录取消");
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED://用户拒绝授权
                        notifyFail(LoginResult.CODE_WX_ERROR_AUTH_DENIED, "登录失败-用户拒绝授权 ：" + BaseResp.ErrCode.ERR_AUTH_DENIED);
                        break;
                    default:
                        notifyFail(LoginResult.CODE_WX_ERROR_UNKNOWN, "微信登录未知错误：" + baseResp.errCode);
                        break;
                }
            }
        });
    }


    /**
     * 内部调用登录
     */
    @Override
    public void login(LoginService.LoginListener listener) {
        // Stored before the install check so that the not-installed error reaches this listener.
        callback = listener;
        //先判断是否安装微信APP
        if (!isWeChatInstalled()) {
            notifyError(LoginResult.CODE_WX_ERROR_NOT_INSTALL, "未安装微信客户端");
            Toast.makeText(appContext, com.lordavia.opensdk.core.R.string.no_wx, Toast.LENGTH_LONG).show();
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        // Requests user-info authorization.
        req.scope = "snsapi_userinfo";
        // The state is the current time in milliseconds, and the response path here does not
        // compare it.
        req.state = String.valueOf(System.currentTimeMillis());

        getApi().sendReq(req);
    }

    public boolean isWeChatInstalled() {
        return getApi().isWXAppInstalled();
    }
}
