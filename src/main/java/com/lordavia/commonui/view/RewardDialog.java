/*
 * Single-button thank-you dialog guarded by a boolean in LocalStore under a fixed key, so it
 * appears at most once across all instances.
 */
package com.lordavia.commonui.view;

import android.app.Activity;

import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonui.R;
import com.lordavia.commonui.dialog.ConfirmDialog;

/**
 * Thanks a logged-in user once; later calls to show() do nothing.
 */
public class RewardDialog extends ConfirmDialog {
    private static final String KEY_SHOWN = "KEY_REWARD_DIALOG_SHOWN";

    public RewardDialog(Activity activity) {
        super(activity, R.string.reward_msg, null);
        hideNoButton();
    }

    @Override
    public void show() {
        if (!LocalStore.getInstance().getBoolean(KEY_SHOWN, false)) {
            // The flag is written before showing, so it already counts as shown while super.show()
            // runs.
            LocalStore.getInstance().putBoolean(KEY_SHOWN, true);
            super.show();
        }
    }
}
