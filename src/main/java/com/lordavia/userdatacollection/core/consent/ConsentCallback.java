package com.lordavia.userdatacollection.core.consent;

/**
 * 同意的回调
 */
public interface ConsentCallback {
    /**
     * 成功回调
     */
    void onSuccess(ConsentInfo consentInfo);

    /**
     * 失败回调
     */
    void onFail(String message);
}
