/*
 * Receives WeChat's callback intents, passes them to the WeChat login service registered with the
 * login manager, and closes at once. onCreate and onNewIntent take the same route: show the
 * processing layout, dispatch, then finish.
 */
package com.lordavia.opensdk.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lordavia.opensdk.core.login.LoginService;
import com.lordavia.opensdk.core.login.WechatLoginService;
import com.lordavia.opensdk.core.login.entiy.LoginMode;
import com.lordavia.opensdk.core.login.LordaviaLoginManager;

public class WXBaseEntryActivity extends Activity {


    private void dispatchLoginIntent() {
        // If no service is registered for WECHAT, or it is not a WechatLoginService, the intent is
        // dropped with no callback.
        LoginService loginService = LordaviaLoginManager.getInstance().getLoginService(LoginMode.Mode.WECHAT);
        if (loginService instanceof WechatLoginService) {
            WechatLoginService service = (WechatLoginService) loginService;
            service.handleIntent(getIntent());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lordavia.opensdk.core.R.layout.sdk_process);
        dispatchLoginIntent();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is required so that getIntent inside dispatchLoginIntent returns this new
        // intent rather than the one that first started the activity.
        setIntent(intent);
        dispatchLoginIntent();
        finish();
    }

}
