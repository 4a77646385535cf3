/*
 * Starts QQ login for the SDK by launching QQOpenSdkProcessActivity, and passes the result back to
 * the stored listener. A single shared instance keeps the app id, the application context and the
 * Tencent client used for logout.
 */
package com.lordavia.opensdk.qq;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.lordavia.opensdk.core.login.LoginService;
import com.lordavia.opensdk.core.login.QqLoginService;
import com.lordavia.opensdk.core.login.entiy.LoginResult;
import com.tencent.tauth.Tencent;

/**
 * QQ登录服务
 */
public class QQLoginService implements QqLoginService {

    private static QQLoginService instance = null;

    private Tencent tencent;

    private Context context;
    private String appId;

    private LoginListener loginListener;

    private QQLoginService(String appId, Context context, boolean autoConsume) {
        this.appId = appId;
        this.context = context;
    }

    /**
     * Only the first call creates the instance; later calls return it unchanged and ignore their
     * appId and context.
     */
    public static LoginService getInstance(Application context, String appId, boolean autoConsume) {
        if (null == instance) {
            instance = new QQLoginService(appId, context, autoConsume);
        }

        return instance;
    }

    /**
     * Creates the Tencent client once; any Throwable is swallowed, which leaves tencent null, and
     * logout then does nothing.
     */
    private void initSdk() {
        if (tencent == null) {
            try {

                Tencent.setIsPermissionGranted(true);
                tencent = Tencent.createInstance(appId, context);
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void login(LoginListener listener) {
        initSdk();

        // Stored before the activity starts, because deliverResult reads it when login ends.
        this.loginListener = listener;

        context.startActivity(new Intent(context, QQOpenSdkProcessActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_METHOD", 1)
                .putExtra("EXTRA_APP_ID", appId));
    }

    @Override
    public void logout() {
        if (null != tencent) {
            tencent.logout(context);
        }
    }

    void deliverResult(@NonNull LoginResult loginResult) {
        // The activity calls this for both success and failure, and it always goes to onSuccess,
        // so the listener must read the status inside LoginResult; login must have run first, or
        // loginListener is null.
        loginListener.onSuccess(loginResult);
    }
}
