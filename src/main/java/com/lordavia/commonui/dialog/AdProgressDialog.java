/*
 * Plain dialog that shows ad_progress_layout. It uses the default_dialog style unless the caller
 * passes a theme, sets its content in the constructor, and its show only defers to Dialog.
 */
package com.lordavia.commonui.dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.StyleRes;

import com.lordavia.commonui.R;

public class AdProgressDialog extends Dialog {



    public AdProgressDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    @Override
    public void show() {
        super.show();
    }

    public AdProgressDialog(Context context, @StyleRes int theme) {
        super(context, theme);
        setContentView(R.layout.ad_progress_layout);
    }
}
