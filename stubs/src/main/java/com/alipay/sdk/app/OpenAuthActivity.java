package com.alipay.sdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.UUID;

/**
 * Stand-in for the Alipay app's authorization screen (see {@link OpenAuthTask}). Allowing answers
 * an auth code "alipay-" + user id, where the user id stands for this device's Alipay user of the
 * app id; the server's stand-in takes the user id from it. Cancelling or going back answers 6001.
 */
public class OpenAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle("Alipay")
                .setMessage("Sign in with Alipay?")
                .setPositiveButton("Allow", (dialog, which) -> answer(true))
                .setNegativeButton("Cancel", (dialog, which) -> answer(false))
                .setOnCancelListener(dialog -> answer(false))
                .show();
    }

    private void answer(boolean allowed) {
        OpenAuthTask.Callback callback = OpenAuthTask.pending;
        OpenAuthTask.pending = null;
        if (callback != null && allowed) {
            String appId = Uri.parse(getIntent().getStringExtra("url")).getQueryParameter("app_id");
            String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Bundle result = new Bundle();
            // The code is a name-based UUID of app_id plus ANDROID_ID without dashes, so one app
            // and device always get the same code, unlike Alipay, whose codes come from its
            // server.
            result.putString("auth_code", "alipay-" + UUID.nameUUIDFromBytes((appId + device).getBytes())
                    .toString().replace("-", ""));
            callback.onResult(OpenAuthTask.OK, "success", result);
        } else if (callback != null) {
            callback.onResult(OpenAuthTask.CANCEL, "user cancelled", null);
        }
        finish();
    }
}
