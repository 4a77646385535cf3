/*
 * Re-exports the preferences file name under a second constant name.
 */
package com.lordavia.metaldecector.constant;

public class Constants {
    public static final String PREFS_NAME = AppConstants.prefFileName;
}
