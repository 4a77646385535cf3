/*
 * Shows a single-button welcome only when the current user's first-login flag is set, and at that
 * moment asks the server to activate the account; with no user or a returning user, show() leaves
 * the dialog hidden.
 */
package com.lordavia.commonui.view;

import android.app.Activity;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonui.R;
import com.lordavia.commonui.dialog.ConfirmDialog;

/**
 * Welcome for a user on the first login of the account; show() does nothing for anyone else.
 * Once shown, it activates the account, after which the server no longer reports a first login.
 */
public class NewUserDialog extends ConfirmDialog {
    public NewUserDialog(Activity activity) {
        super(activity, R.string.new_user_msg, null);
        hideNoButton();
    }

    @Override
    public void show() {
        User2 user = CommonApi.getUserManager().getUser();
        if (user != null && user.isFirst_login()) {
            super.show();
            // Both the result and the error are dropped, so a failed activation stays silent and
            // the dialog stays shown.
            CommonApi.getApi().activateUser().subscribe(result -> { }, error -> { });
        }
    }
}
