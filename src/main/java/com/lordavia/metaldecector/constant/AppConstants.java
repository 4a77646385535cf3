/*
 * Holds the name of the app's shared preferences file as a compile-time constant.
 */
package com.lordavia.metaldecector.constant;

public class AppConstants {
    /** The app's own preferences file (teen mode and its password). Constants.PREFS_NAME is the same file. */
    public static final String prefFileName = "metaldetector_prefs";
}
