/*
 * Prepares the sign-in manager and then adds one login mode each for QQ, WeChat and Alipay, all
 * built from the app ids below and marked ORDER_SOURCE_CN. The WeChat app is registered through
 * WXAPIFactory before its mode is added. The same WeChat app id also backs the customer service
 * set on CustomerServiceManager. setup takes the Application and keeps no state of its own.
 */
package com.lordavia.common;

import android.app.Application;

import com.lordavia.opensdk.ali.AliLoginService;
import com.lordavia.opensdk.core.customer.CustomerServiceManager;
import com.lordavia.opensdk.core.login.LordaviaLoginManager;
import com.lordavia.opensdk.core.login.entiy.ILordaviaLogin;
import com.lordavia.opensdk.core.login.entiy.LoginMode;
import com.lordavia.opensdk.qq.QQLoginService;
import com.lordavia.opensdk.wechat.WechatCustomerService;
import com.lordavia.opensdk.wechat.WechatLoginServiceImpl;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Registers the app's third-party sign-in services (QQ, WeChat, Alipay) with LordaviaLoginManager,
 * and its WeChat customer service with CustomerServiceManager.
 */
public class LoginSetup {
    /**
     * Package-private, so other classes in this package read the same ids; the WeChat app id is
     * shared by registration, sign-in and customer service.
     */
    static final String QQ_APP_ID = "1100000000";
    static final String WECHAT_APP_ID = "wx0000000000000000";
    static final String ALIPAY_APP_ID = "2021000000000000";
    static final String WECHAT_CORP_ID = "ww0000000000000000";
    static final String WECHAT_CUSTOMER_SERVICE_URL = "https://work.weixin.qq.com/kfid/kfc0000000000000000";

    public static void setup(Application application) {
        ILordaviaLogin login = LordaviaLoginManager.getInstance();
        // init comes first, so the manager is set up before any mode is added to it.
        login.init(application);
        // WeChat answers only apps registered with it.
        WXAPIFactory.createWXAPI(application, WECHAT_APP_ID).registerApp(WECHAT_APP_ID);
        // addLoginMode returns the manager, so the three modes are added in one chain, in the
        // order QQ, WeChat, Alipay.
        login.addLoginMode(LoginMode.build(QQLoginService.getInstance(application, QQ_APP_ID, true))
                        .setOrderENV(LoginMode.ORDER_SOURCE_CN).create())
                .addLoginMode(LoginMode.build(WechatLoginServiceImpl.getInstance(application, WECHAT_APP_ID, null))
                        .setOrderENV(LoginMode.ORDER_SOURCE_CN).create())
                .addLoginMode(LoginMode.build(AliLoginService.getInstance(application, ALIPAY_APP_ID))
                        .setOrderENV(LoginMode.ORDER_SOURCE_CN).create());
        // Customer service reuses the WeChat app id and adds the corp id and the service url.
        CustomerServiceManager.getInstance().setCustomerService(
                new WechatCustomerService(application, WECHAT_APP_ID, WECHAT_CORP_ID, WECHAT_CUSTOMER_SERVICE_URL));
    }
}
