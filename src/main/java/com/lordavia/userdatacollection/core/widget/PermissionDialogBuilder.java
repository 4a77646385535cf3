/*
 * Extends the consent builder with a setTitle override that returns this type, so a titled
 * permission notice keeps HTML links and chaining.
 */
package com.lordavia.userdatacollection.core.widget;

import android.content.Context;

/**
 * The dialog that explains the permissions before they are requested; a titled consent dialog.
 */
public class PermissionDialogBuilder extends ConsentDialogBuilder {

    public PermissionDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public PermissionDialogBuilder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }
}
