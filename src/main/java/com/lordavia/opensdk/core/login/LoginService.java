/*
 * Contract that each third-party login channel implements. login reports its outcome through
 * LoginListener, which may be null, and logout takes no callback.
 */
package com.lordavia.opensdk.core.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lordavia.opensdk.core.login.entiy.LoginResult;

/**
 * 登录接口
 */
public interface LoginService {

    void login(@Nullable LoginListener listener);

    void logout();

    interface LoginListener {
        void onSuccess(@NonNull LoginResult data);

        /**
         * code is one of LoginResult's constants, such as CODE_NOT_INIT.
         */
        void onError(int code, String msg);
    }
}
