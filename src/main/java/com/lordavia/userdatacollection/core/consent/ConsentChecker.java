/*
 * Contract ConsentManager delegates to: a consent query plus normal and forced dialog display
 * reporting through ConsentCallback.
 */
package com.lordavia.userdatacollection.core.consent;

import android.app.Activity;

// 隐私授权检查接口
public interface ConsentChecker {

    boolean isConsentGiven();

    void showConsentDialog(Activity activity, ConsentCallback callback);

    void showConsentDialogForced(Activity activity, ConsentCallback callback);
}
