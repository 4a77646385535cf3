/*
 * Two-button confirm dialog that prompts for phone binding. The yes button, labelled bind now,
 * starts PhoneBindActivity from the given activity. The no button, labelled next time, only closes
 * the dialog because onCancel is empty.
 */
package com.lordavia.commonui.view;

import android.app.Activity;
import android.content.Intent;

import com.lordavia.commonui.R;
import com.lordavia.commonui.account.act.PhoneBindActivity;
import com.lordavia.commonui.dialog.ConfirmDialog;

/**
 * Start-up prompt asking a logged-in user to bind a phone number; confirming opens the binding
 * screen.
 */
public class PhoneBindDialog extends ConfirmDialog {
    public PhoneBindDialog(final Activity activity) {
        super(activity, R.string.phone_bind_prompt_msg, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                activity.startActivity(new Intent(activity, PhoneBindActivity.class));
            }

            @Override
            public void onCancel() {
            }
        });
        setYesButtonText(R.string.phone_bind_now);
        setNoButtonText(R.string.next_time);
    }
}
