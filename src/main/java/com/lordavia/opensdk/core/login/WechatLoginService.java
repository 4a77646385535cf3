package com.lordavia.opensdk.core.login;

import android.content.Intent;

/**
 * 微信登录接口
 */
public interface WechatLoginService extends LoginService {

    /**
     * Takes an Intent separately from login; the manager shown never forwards one here.
     */
    void handleIntent(Intent intent);

}
