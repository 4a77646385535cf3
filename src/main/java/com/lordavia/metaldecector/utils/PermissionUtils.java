/*
 * Checks one permission for a context by passing both, in swapped order, to the common-UI
 * checkPermission.
 */
package com.lordavia.metaldecector.utils;

import android.content.Context;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return com.lordavia.commonui.util.PermissionUtils.checkPermission(permission, context);
    }
}
