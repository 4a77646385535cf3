/*
 * Stand-in for the China Mobile data SDK logger interface.
 */
package com.cmic.data.sdk.log;

public interface IRzLogger {
    void d(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, Throwable th);
}
