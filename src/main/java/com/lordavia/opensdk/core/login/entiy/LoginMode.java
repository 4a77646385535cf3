/*
 * Pairs a LoginService with the Mode its interface type implies, plus an order-source setting.
 * build wraps the service in a Builder, whose constructor picks the Mode. setOrderENV may then
 * change the setting, and create hands back the LoginMode, which LordaviaLoginManager stores by
 * Mode.
 */
package com.lordavia.opensdk.core.login.entiy;

import androidx.annotation.NonNull;

import com.lordavia.opensdk.core.login.HuaweiLoginService;
import com.lordavia.opensdk.core.login.LoginService;
import com.lordavia.opensdk.core.login.QqLoginService;
import com.lordavia.opensdk.core.login.WechatLoginService;
import com.lordavia.opensdk.core.login.ZhifubaoLoginService;

/**
 * 第三方登录mode
 */
public class LoginMode {
    public static final int ORDER_SOURCE_CN = 1;    //国内
    public static final int ORDER_SOURCE_INTL = 0;  //国际
    private final Mode mode;
    /**
     * Defaults to ORDER_SOURCE_CN (1) unless the builder sets it; setOrderENV stores any int
     * without checking it.
     */
    private int orderENV = ORDER_SOURCE_CN;
    private LoginService loginService;

    /**
     * 创建LoginModeBuilder实例
     *
     * @param loginService 第三方登录方式WechatLoginService、QqLoginService、ZhifubaoLoginService、HuaweiLoginService
     * @return LoginMode.Builder
     */
    public static Builder build(@NonNull LoginService loginService) {
        // Returned as a raw Builder, so chained calls lose the service's type parameter.
        return new Builder<>(loginService);
    }

    public LoginService getLoginService() {
        return loginService;
    }

    public Mode getMode() {
        return mode;
    }

    public int getOrderENV() {
        return orderENV;
    }

    /**
     * Private, so LoginModes come only from Builder, which sets loginService right after
     * construction.
     */
    private LoginMode(Mode mode) {
        this.mode = mode;
    }

    public static class Builder<T extends LoginService> {
        private LoginMode loginMode;

        /**
         * Checks QQ, then WeChat, then Zhifubao, then Huawei, so a service implementing two of
         * these interfaces gets the first match. The service must implement one of them; otherwise
         * loginMode stays null and the assignment below throws NullPointerException.
         */
        private Builder(@NonNull T service) {
            if (service instanceof QqLoginService) {
                loginMode = new LoginMode(Mode.QQ);
            } else if (service instanceof WechatLoginService) {
                loginMode = new LoginMode(Mode.WECHAT);
            } else if (service instanceof ZhifubaoLoginService) {
                loginMode = new LoginMode(Mode.ZHIFUBAO);
            } else if (service instanceof HuaweiLoginService) {
                loginMode = new LoginMode(Mode.HUAWEI);
            }
            loginMode.loginService = service;
        }

        /**
         * 获取实例
         *
         * @return LoginMode实例
         */
        public LoginMode create() {
            // Returns the single object built in the constructor, so a later setOrderENV on the
            // same builder also changes a LoginMode that was already returned.
            return loginMode;
        }

        /**
         * 设置订单来源地
         *
         * @param orderSourcePlace 国内ORDER_SOURCE_CN或国际ORDER_SOURCE_INTL
         */
        public Builder<T> setOrderENV(int orderSourcePlace) {
            loginMode.orderENV = orderSourcePlace;
            return this;
        }
    }

    /**
     * Used as the map key in LordaviaLoginManager, so each value holds at most one registered
     * service.
     */
    public enum Mode {
        QQ,         // QQ登录
        WECHAT,     // 微信登录
        ZHIFUBAO,   // 支付宝
        HUAWEI      // 华为
    }
}
