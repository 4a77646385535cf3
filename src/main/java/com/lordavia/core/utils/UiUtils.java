/*
 * Reads the language of the first locale in the app's current configuration.
 */
package com.lordavia.core.utils;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

public class UiUtils {

    /** Whether the app shows Chinese (the configured locale's language is zh). */
    public static boolean isChinese(Context context) {
        // Only the primary locale counts; other languages in the list are ignored.
        return "zh".equals(ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).getLanguage());
    }
}
