/*
 * Reports whether Alipay is absent by asking the package manager to resolve a view intent for the
 * alipays scheme; no resolving activity means true.
 */
package com.lordavia.opensdk.core.pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 判断是否安装支付宝
 */
public class AlipayUtils {
    /**
     * 检测支付宝是否未安装
     */
    public static boolean isAlipayNotInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp"));
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName == null;
    }
}
