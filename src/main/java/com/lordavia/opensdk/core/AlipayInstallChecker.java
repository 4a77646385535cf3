/*
 * Reports whether Alipay is installed by negating the not-installed check in AlipayUtils.
 */
package com.lordavia.opensdk.core;

import android.content.Context;

import com.lordavia.opensdk.core.pay.AlipayUtils;

/**
 * 判断是否安装支付宝
 */
public class AlipayInstallChecker {
    public static boolean isInstalled(Context context) {
        return !AlipayUtils.isAlipayNotInstalled(context);
    }
}
