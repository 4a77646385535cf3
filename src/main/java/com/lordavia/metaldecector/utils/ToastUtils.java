/*
 * Shows a toast from either a string resource or literal text, with the caller's duration passed
 * unchanged to Toast.makeText.
 */
package com.lordavia.metaldecector.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts; a null context (a fragment already detached) shows nothing.
 */
public class ToastUtils {

    /**
     * Toast.makeText takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG as the duration.
     */
    public static void showResToast(Context context, int resId, int duration) {
        if (context != null) {
            Toast.makeText(context, resId, duration).show();
        }
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        if (context != null) {
            Toast.makeText(context, text, duration).show();
        }
    }
}
