/*
 * Singleton front for a pluggable ConsentChecker supplied through a provider. With no checker,
 * consent counts as given, and the non-forced call reports success with null info.
 * showConsentDialog asks the checker right away when consent is missing. Otherwise it asks at most
 * once per day, tracked by a timestamp stored under consent_default_prefers. The forced call
 * always delegates, or fails when there is no checker.
 */
package com.lordavia.userdatacollection.core;

import android.app.Activity;
import android.text.format.DateUtils;

import com.lordavia.userdatacollection.core.consent.ConsentCallback;
import com.lordavia.userdatacollection.core.consent.ConsentChecker;
import com.lordavia.userdatacollection.core.consent.ConsentCheckerProvider;
import com.lordavia.userdatacollection.core.impl.SharedPreferenceStore;

// 隐私授权管理
public class ConsentManager implements ConsentChecker {
    private static ConsentManager instance;
    private ConsentChecker checker;

    /**
     * Key under which the last daily check time is stored.
     */
    private String lastCheckTimeKey = "PREFER_KEY_LAST_CHECK_TIME";

    private ConsentManager() {
    }

    public static synchronized ConsentManager getInstance() {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    @Override
    public boolean isConsentGiven() {
        // A missing checker is treated as consent given.
        return null != checker ? checker.isConsentGiven() : true;
    }

    @Override
    public void showConsentDialog(Activity activity, ConsentCallback callback) {
        // When consent is missing, the dialog goes straight to the checker without reading or
        // updating the timestamp.
        if (!isConsentGiven() && null != checker) {
            checker.showConsentDialog(activity, callback);
            return;
        }
        // 每隔指定时间查询一次
        SharedPreferenceStore defaultPreferences = new SharedPreferenceStore(activity, "consent_default_prefers");

        long lastCheckTime = defaultPreferences.getLong(lastCheckTimeKey, 0L);
        // Example: a stored value of 0 shows the dialog. A check 25 hours ago is over the 24-hour
        // limit, so the time is recorded and the dialog shown. A check 23 hours ago falls through
        // to onSuccess(null). With no checker, the time is still recorded before falling through.
        if (lastCheckTime == 0 || System.currentTimeMillis() - lastCheckTime > DateUtils.DAY_IN_MILLIS) {//每24个小时自动激活一次
            defaultPreferences.putLong(lastCheckTimeKey, System.currentTimeMillis());//记录最后一次检测时间
            if (null != checker) {
                checker.showConsentDialog(activity, callback);
                return;
            }
        }
        if (null != callback) {
            callback.onSuccess(null);//没有监测到是否同意隐私协议，同步结果
        }

    }

    @Override
    public void showConsentDialogForced(Activity activity, ConsentCallback callback) {
        if (null != checker) {
            checker.showConsentDialogForced(activity, callback);
        } else {
            callback.onFail("not set ConsentChecker");
        }
    }


    public synchronized void setConsentProvider(ConsentCheckerProvider provider) {
        if (null == provider) return;
        // A null provider leaves the current checker in place, but a provider that returns null
        // clears it.
        this.checker = provider.getChecker();
    }

}
