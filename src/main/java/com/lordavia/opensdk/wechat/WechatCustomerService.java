/*
 * Opens a WeChat customer-service chat for a fixed corporate ID and URL, as a CustomerListener.
 * The constructor builds the IWXAPI handle from appId. open first checks that WeChat is installed,
 * then that the installed app supports the customer-service API, and only then sends the request.
 * Otherwise it shows a toast.
 */
package com.lordavia.opensdk.wechat;

import android.content.Context;
import android.widget.Toast;

import com.lordavia.opensdk.core.customer.CustomerListener;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatCustomerService implements CustomerListener {
    private IWXAPI api;
    private String appId;
    private String corpId;
    private String url;
    /**
     * Kept only to show the toasts in open.
     */
    private Context context;

    /**
     * The WeChat API handle is created once, from appId. open and isWeChatInstalled both
     * depend on it.
     */
    public WechatCustomerService(Context context, String appId, String corpId, String url) {
        this.context = context;
        this.appId = appId;
        this.corpId = corpId;
        this.url = url;
        // IWXAPI 是第三方app和微信通信的openapi接口
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, appId);
        }
    }

    @Override
    public void open() {
        // Each failed check shows a toast and returns, and the listener interface gets no result
        // back.
        if (!isWeChatInstalled()) {
            Toast.makeText(context, com.lordavia.opensdk.core.R.string.no_wx, Toast.LENGTH_LONG).show();
            return;
        }
        // The API level of the installed WeChat app, compared below against the customer-service
        // minimum.
        int wxSdkVersion = api.getWXAppSupportAPI();
        // 微信客服功能所需的最低微信 API 版本
        if (wxSdkVersion >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = corpId; // 企业ID
            req.url = url;
            // The result of sendReq is not checked, and no response is handled here.
            api.sendReq(req);
        } else {
            Toast.makeText(context, com.lordavia.opensdk.core.R.string.no_support, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isWeChatInstalled() {
        return api.isWXAppInstalled();
    }

}
