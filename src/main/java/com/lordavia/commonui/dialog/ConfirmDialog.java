/*
 * Two-button confirmation dialog. Every constructor goes through the String one, which inflates
 * dialog_default, stores the message and callback, and then binds the views in initViews. Because
 * of that, the setters that touch views work on any instance. A yes or no click first dismisses
 * the dialog when dismissOnClick is true, which is the default. It then calls onConfirm or
 * onCancel on the callback, if one is set.
 */
package com.lordavia.commonui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.lordavia.commonui.R;

public class ConfirmDialog extends Dialog {
    private String titleText;
    private ConfirmCallback callback;
    /**
     * When set to false, button clicks leave the dialog open and the caller must dismiss it.
     */
    private boolean dismissOnClick=true;
    private TextView titleView;
    private TextView noButton;
    private TextView yesButton;
    private View divider;

    public ConfirmDialog(Context context) {
        this(context, null, null);
    }
    private void initViews() {
        titleView = findViewById(R.id.title);
        noButton = findViewById(R.id.no);
        yesButton = findViewById(R.id.yes);
        divider = findViewById(R.id.line);

        // A null or empty message leaves the title view in the visibility its layout defines.
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
            titleView.setVisibility(View.VISIBLE);
        }

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal runs before the callback, so a callback that shows another dialog, as
                // UserSecurityActivity does, shows it after this one has closed.
                if(dismissOnClick)dismiss();
                if (callback != null) callback.onConfirm();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dismissOnClick)dismiss();
                if (callback != null) callback.onCancel();
            }
        });
    }



    /**
     * The divider is hidden too, so no separator line is left beside the single remaining button.
     */
    public void hideNoButton() {
        noButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }


    public void setNoButtonText(@StringRes int text) {
        noButton.setText(text);
    }

    public void setYesButtonText(@StringRes int text) {
        yesButton.setText(text);
    }

    /**
     * Replaces the callback given to the constructor; passing null makes both buttons only
     * dismiss.
     */
    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setTitle(@StringRes int text) {
        titleView.setText(text);
        titleView.setVisibility(View.VISIBLE);
    }


    public ConfirmDialog(Context context, int messageId, ConfirmCallback callback) {
        // The resource id is resolved to text at once and then handled exactly like the String
        // constructor.
        this(context, context.getResources().getString(messageId), callback);
    }

    public ConfirmDialog(Context context, String message, ConfirmCallback callback) {
        super(context, R.style.default_dialog);
        setContentView(R.layout.dialog_default);
        this.titleText = message;
        this.callback = callback;
        initViews();
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Both methods are called only from the two button clicks, never from an outside tap or a back
     * press.
     */
    public static interface ConfirmCallback {
        void onConfirm();
        void onCancel();
    }
}
