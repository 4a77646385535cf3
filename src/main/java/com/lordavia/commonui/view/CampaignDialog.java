/*
 * Shows the campaign text in a ConfirmDialog with its no button hidden, passing null as the third
 * constructor argument.
 */
package com.lordavia.commonui.view;

import android.app.Activity;

import com.lordavia.commonui.dialog.ConfirmDialog;

/**
 * Shows the campaign that the server attached to the user.
 */
public class CampaignDialog extends ConfirmDialog {
    public CampaignDialog(Activity activity, String campaign) {
        super(activity, campaign, null);
        hideNoButton();
    }
}
