/*
 * An AlertDialog.Builder whose message is parsed from HTML and whose links become tappable once
 * the dialog is shown. The overrides return this type, so calls can be chained without losing it.
 */
package com.lordavia.userdatacollection.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * The start-up consent dialog. Its message is HTML; the links in it open when tapped.
 */
public class ConsentDialogBuilder extends AlertDialog.Builder {

    public ConsentDialogBuilder(Context context) {
        super(context);
    }

    /**
     * Html.fromHtml turns the markup into styled text, with URL spans for the links.
     */
    public ConsentDialogBuilder setMessage(String html) {
        super.setMessage(Html.fromHtml(html));
        return this;
    }

    @Override
    public ConsentDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        // The message TextView exists only once the dialog is shown; LinkMovementMethod is what
        // lets taps on the link spans open them.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return dialog;
    }
}
