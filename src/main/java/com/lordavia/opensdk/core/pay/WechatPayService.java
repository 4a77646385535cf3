/*
 * WeChat payment channel; PayManager.handleIntent forwards WeChat result intents here.
 */
package com.lordavia.opensdk.core.pay;

import android.content.Intent;

public interface WechatPayService extends BasePayService {
    void handleIntent(Intent intent);

    boolean isWXAppInstalled();
}
