/*
 * Builds a two-button confirm dialog with the login prompt text. The yes button, relabelled to log
 * in now, hands the activity to the user manager's login. The no button, relabelled next time,
 * only closes the dialog because onCancel is empty.
 */
package com.lordavia.commonui.view;

import android.app.Activity;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonui.R;
import com.lordavia.commonui.dialog.ConfirmDialog;

/**
 * Start-up prompt for a logged-out user; confirming opens the login screen.
 */
public class LoginPromptDialog extends ConfirmDialog {
    public LoginPromptDialog(final Activity activity) {
        super(activity, R.string.login_prompt_msg, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                CommonApi.getUserManager().login(activity);
            }

            @Override
            public void onCancel() {
            }
        });
        setYesButtonText(R.string.login_now);
        setNoButtonText(R.string.next_time);
    }
}
