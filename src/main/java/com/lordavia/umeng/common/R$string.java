/*
 * Resource ID holder with a single string constant, and it cannot be instantiated.
 */
package com.lordavia.umeng.common;

public final class R$string {
    public static final int app_name = 2131820625;

    private R$string() {
    }
}
