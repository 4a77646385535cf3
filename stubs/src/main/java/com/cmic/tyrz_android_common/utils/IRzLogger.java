/*
 * Stand-in for the China Mobile common SDK logger interface.
 */
package com.cmic.tyrz_android_common.utils;

public interface IRzLogger {
    void d(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, Throwable th);
}
