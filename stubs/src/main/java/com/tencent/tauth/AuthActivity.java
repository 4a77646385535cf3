package com.tencent.tauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the QQ app's authorization screen (see {@link Tencent}). Allowing answers an
 * access token "qq-" + openid, where openid stands for this device's QQ user of the app id; the
 * server's stand-in takes the openid from it. Cancelling or going back answers a cancel.
 */
public class AuthActivity extends Activity {
    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_RESPONSE = "key_response";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle("QQ")
                .setMessage("Sign in with QQ?")
                .setPositiveButton("Allow", (dialog, which) -> allow())
                .setNegativeButton("Cancel", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void allow() {
        String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Unlike QQ, whose server issues the openid, this one is a name-based UUID of the app id
        // plus ANDROID_ID with hyphens removed, so one device and app id always get the same
        // openid.
        String openId = UUID.nameUUIDFromBytes((getIntent().getStringExtra(EXTRA_APP_ID) + device).getBytes())
                .toString().replace("-", "");
        try {
            JSONObject response = new JSONObject()
                    .put("access_token", "qq-" + openId)
                    .put("expires_in", "7776000")
                    .put("openid", openId);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESPONSE, response.toString()));
        } catch (JSONException ignored) {
        }
        finish();
    }
}
