package com.lordavia.core.utils;

import android.content.Context;

public class UiUtils {

    /** Whether the app shows Chinese (the configured locale's language is zh). */
    public static boolean isChinese(Context context) {
        return "zh".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
