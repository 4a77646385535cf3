/*
 * Keeps one LoginMode per LoginMode.Mode and routes login and logout to that mode's LoginService.
 * Callers register modes with addLoginMode and call init with the Application before login. A
 * missing mode is reported with a Toast that uses that Application as its context. Lookups for
 * unregistered modes return null or do nothing rather than throwing.
 */
package com.lordavia.opensdk.core.login;

import android.app.Application;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lordavia.opensdk.core.R;
import com.lordavia.opensdk.core.login.entiy.ILordaviaLogin;
import com.lordavia.opensdk.core.login.entiy.LoginMode;
import com.lordavia.opensdk.core.login.entiy.LoginResult;

import java.util.HashMap;
import java.util.Map;

public class LordaviaLoginManager implements ILordaviaLogin {

    private static LordaviaLoginManager instance = null;
    private Application application;
    /**
     * Keyed by the mode that the LoginMode's builder derived from its service, so adding a second
     * LoginMode of the same mode replaces the first.
     */
    private Map<LoginMode.Mode, LoginMode> loginModes = new HashMap<>();

    /**
     * A mode is ready only if it is registered and its LoginMode carries a service; otherwise this
     * shows the not-initialised toast and returns false.
     */
    private boolean isLoginModeReady(@NonNull LoginMode.Mode mode) {
        if (loginModes.get(mode) == null || loginModes.get(mode).getLoginService() == null) {
            Toast.makeText(this.application, R.string.not_init_login_mode, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Returned as ILordaviaLogin, so callers reach the manager only through that interface.
     */
    public static ILordaviaLogin getInstance() {
        if (instance == null) {
            instance = new LordaviaLoginManager();
        }
        return instance;
    }

    @Override
    public ILordaviaLogin addLoginMode(@NonNull LoginMode loginMode) {
        loginModes.put(loginMode.getMode(), loginMode);
        // Returns this so that calls can chain, as in addLoginMode(a).addLoginMode(b).
        return this;
    }

    @Nullable
    @Override
    public LoginService getLoginService(LoginMode.Mode mode) {
        if (loginModes.get(mode) == null) {
            return null;
        } else {
            return loginModes.get(mode).getLoginService();
        }
    }

    @Override
    public void init(@NonNull Application application) {
        this.application = application;
    }

    @Override
    public void login(@NonNull LoginMode.Mode mode, @Nullable LoginService.LoginListener listener) {
        // Example: login(QQ, l) before any QQ mode is added shows a toast, then calls l.onError(2,
        // ...) with CODE_NOT_INIT, and no QQ service is called.
        if (!isLoginModeReady(mode)) {
            if (null != listener) {
                listener.onError(LoginResult.CODE_NOT_INIT, "未初始化" + mode + "登录方式");
            }
            return;
        }
        // The listener, possibly null, is passed straight to the channel's service, which reports
        // the outcome.
        loginModes.get(mode).getLoginService().login(listener);
    }

    @Override
    public void logout(@NonNull LoginMode.Mode mode) {
        // Unregistered modes are ignored silently, with no toast.
        LoginService loginService = getLoginService(mode);
        if (null != loginService) {
            loginService.logout();
        }
    }
}
