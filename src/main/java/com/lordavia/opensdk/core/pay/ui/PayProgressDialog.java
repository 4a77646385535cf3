/*
 * Progress dialog for payment work, built from the pay_progress_layout content view with the
 * default_dialog style unless another theme resource is passed.
 */
package com.lordavia.opensdk.core.pay.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.lordavia.opensdk.core.R;

public class PayProgressDialog extends Dialog {
    public PayProgressDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public PayProgressDialog(Context context, int themeResId) {
        super(context, themeResId);

        this.setContentView(R.layout.pay_progress_layout);
        TextView message = (TextView) findViewById(R.id.message);
    }


}
