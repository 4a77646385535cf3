package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK (com.tencent.tauth, not served by a registry; sign-in is not rebuilt).
 * login opens {@link AuthActivity}, the stand-in's authorization screen, for a result under request
 * code 11101; onActivityResultData turns that result into the listener's answer: onComplete with
 * access_token, expires_in and openid when the user allows, onCancel when the user cancels.
 */
public class Tencent {
    static final int REQUEST_LOGIN = 11101;

    private final String appId;
    private boolean sessionValid;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static void setIsPermissionGranted(boolean granted) {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Only logout writes sessionValid, and only to false, so this always answers false, even after
     * a login, unlike the QQ SDK.
     */
    public boolean isSessionValid() {
        return sessionValid;
    }

    public void logout(Context context) {
        sessionValid = false;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(new Intent(activity, AuthActivity.class)
                .putExtra(AuthActivity.EXTRA_APP_ID, appId), REQUEST_LOGIN);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != 10102) return false;
        String response = data == null ? null : data.getStringExtra(AuthActivity.EXTRA_RESPONSE);
        if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(e.getMessage()));
        }
        return true;
    }
}
