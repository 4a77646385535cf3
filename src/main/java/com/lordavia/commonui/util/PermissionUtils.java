/*
 * Reports whether the app holds a given permission, asking ContextCompat on Android 6.0 and later.
 */
package com.lordavia.commonui.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /**检测是否有权限*/
    public static boolean checkPermission(String permission, Context context) {
        // 在6.0以上 检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
}
