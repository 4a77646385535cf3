package com.lordavia.opensdk.core.login;

import android.content.Intent;

/**
 * 微信登录接口
 */
public interface WechatLoginService extends LoginService {

    /**
     * Takes WeChat's answer to a login, which WXBaseEntryActivity forwards here.
     */
    void handleIntent(Intent intent);

}
