/*
 * Opens the store page of the calling activity's own package through CoreHelper; showOpinions and
 * openOpinions do exactly the same, and nothing happens when no store app is installed.
 */
package com.lordavia.core.utils;

import android.app.Activity;

import com.lordavia.core.helper.CoreHelper;

/**
 * Store shortcuts: the app's own page in the store, to rate it or to update it.
 */
public class CoreUtils {

    public static void openMarket(Activity activity) {
        CoreHelper.getInstance().openAppInStore(activity, activity.getPackageName());
    }

    public static void showOpinions(Activity activity) {
        openMarket(activity);
    }

    public static void openOpinions(Activity activity) {
        openMarket(activity);
    }
}
