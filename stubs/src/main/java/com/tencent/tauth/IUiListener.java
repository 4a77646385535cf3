package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's (com.tencent.tauth, not served by a registry) answer listener.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
