/*
 * Starts Alipay login by launching AliOpenSdkProcessActivity in a new task with the app id. It
 * keeps the caller's listener so that activity can report back through deliverError or
 * deliverResult. One static instance is shared, and each login call replaces the listener.
 */
package com.lordavia.opensdk.ali;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lordavia.opensdk.core.login.LoginService;
import com.lordavia.opensdk.core.login.ZhifubaoLoginService;
import com.lordavia.opensdk.core.login.entiy.LoginResult;

public class AliLoginService implements ZhifubaoLoginService {

    /**
     * Created on the first getInstance call; later calls return it even when passed a different
     * appid.
     */
    private static ZhifubaoLoginService instance;

    private final Context context;
    private final String appId;
    private LoginService.LoginListener listener;

    private AliLoginService(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /**
     * 获取实例
     *
     * @param application application
     * @param appid       appid
     * @return ZhifubaoLoginService
     */
    public static ZhifubaoLoginService getInstance(Application application, String appid) {
        if (instance == null) {
            instance = new AliLoginService(application, appid);
        }
        return instance;
    }

    @Override
    public void login(LoginService.LoginListener listener) {
        // Stored before the activity starts so its callbacks reach this listener; a second login
        // overwrites the earlier one.
        this.listener = listener;
        context.startActivity(new Intent(context, AliOpenSdkProcessActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_APPID", appId));
    }

    void deliverError(int code, String errorMsg) {
        if (listener != null) {
            listener.onError(code, errorMsg);
        }
    }

    void deliverResult(LoginResult loginResult) {
        if (listener != null) {
            listener.onSuccess(loginResult);
        }
    }

    @Override
    public void logout() {

    }

}
