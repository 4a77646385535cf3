/*
 * Public face of the login manager: add modes with addLoginMode, set the Application with init,
 * then log in, log out or fetch a service by LoginMode.Mode.
 */
package com.lordavia.opensdk.core.login.entiy;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lordavia.opensdk.core.login.LoginService;

public interface ILordaviaLogin {
    /**
     * 添加登录模式
     *
     * @return 返回ILordaviaLogin对象
     */
    ILordaviaLogin addLoginMode(@NonNull LoginMode loginMode);

    /**
     * Null when the mode was never added.
     */
    @Nullable
    LoginService getLoginService(LoginMode.Mode mode);

    void init(@NonNull Application application);

    void login(@NonNull LoginMode.Mode mode, @Nullable LoginService.LoginListener listener);

    void logout(@NonNull LoginMode.Mode mode);
}
