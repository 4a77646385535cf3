/*
 * execute only parks the callback in the static pending field; scheme, bizType and showLoading are
 * ignored.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Stand-in for Alipay's OpenAuthTask (sign-in SDK, not served by a registry; sign-in is not
 * rebuilt). execute opens {@link OpenAuthActivity}, the stand-in's authorization screen, which
 * answers the callback: 9000 with an "auth_code" when the user allows, 6001 when the user cancels.
 */
public class OpenAuthTask {
    public static final int OK = 9000;
    public static final int CANCEL = 6001;

    static Callback pending;

    private final Activity activity;

    public OpenAuthTask(Activity activity) {
        this.activity = activity;
    }

    public void execute(String scheme, BizType bizType, Map<String, String> params, Callback callback, boolean showLoading) {
        pending = callback;
        activity.startActivity(new Intent(activity, OpenAuthActivity.class).putExtra("url", params.get("url")));
    }

    public enum BizType {
        AccountAuth
    }

    public interface Callback {
        void onResult(int resultStatus, String memo, Bundle result);
    }
}
