/*
 * Exposes AbstractAd's Activity lookup for a context under another class name; it returns null
 * when no Activity is found.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

public class ActivityUtils {
    @Nullable
    public static Activity getActivity(Context context) {
        return AbstractAd.getActivity(context);
    }
}
