/*
 * Bottom popup for choosing the user's sex. Each of the three buttons calls
 * UserInfoActivity.updateUserInfo with only the sex argument filled in, then dismisses the popup.
 * Dimming works as in the photo picker: showWithDim sets the activity window's alpha to 0.7, and
 * the dismiss listener set in the constructor puts it back to 1 whatever way the popup closes.
 */
package com.lordavia.commonui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lordavia.commonui.R;
import com.lordavia.commonui.account.act.UserInfoActivity;

/**
 * 性别选择
 */

public class SexPickerPopup extends PopupWindow implements View.OnClickListener {

    private WindowManager.LayoutParams windowParams;
    private Activity activity;

    public SexPickerPopup(Activity context) {
        this(View.inflate(context, R.layout.update_sex, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, context);
    }

    public void showWithDim() {
        windowParams.alpha = 0.7f;
        activity.getWindow().setAttributes(windowParams);
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // The cast means this popup must be built with a UserInfoActivity; with any other
        // activity, the first click throws ClassCastException.
        UserInfoActivity act = (UserInfoActivity) activity;

        // sex codes: 0 man, 1 woman, -1 secret
        if (v.getId() == R.id.man) {
            // Only the fourth argument carries a value, and the other four are passed as null;
            // dismissal happens after the update call returns.
            act.updateUserInfo(null, null, null, 0, null);
            dismiss();
        } else if (v.getId() == R.id.woman) {
            act.updateUserInfo(null, null, null, 1, null);
            dismiss();
        } else if (v.getId() == R.id.secret) {
            act.updateUserInfo(null, null, null, -1, null);
            dismiss();
        }
    }

    private SexPickerPopup(View v, int width, int height, Activity context) {
        super(v, width, height);
        activity = context;
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.windowParams = activity.getWindow().getAttributes();
        // Restoring alpha here covers button clicks, outside touches and back presses alike.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                windowParams.alpha = 1f;
                activity.getWindow().setAttributes(windowParams);
            }
        });
        setBackgroundDrawable(null);
        setAnimationStyle(R.style.anim_bottom_in);
        v.findViewById(R.id.man).setOnClickListener(this);
        v.findViewById(R.id.woman).setOnClickListener(this);
        v.findViewById(R.id.secret).setOnClickListener(this);
    }

}
