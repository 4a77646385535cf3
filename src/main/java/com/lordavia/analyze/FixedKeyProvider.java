/*
 * Keeps the package name as the app key, together with the given channel and version code. All
 * three are fixed at construction and only read afterwards.
 */
package com.lordavia.analyze;

import android.content.Context;

/**
 * The analytics key of this app, fixed for it (its package name), with its channel and version.
 */
public class FixedKeyProvider {
    private final String appKey;
    private final String channel;
    private final int versionCode;

    public FixedKeyProvider(Context context, String channel, int versionCode) {
        // The key is the package name of the context passed in here.
        this.appKey = context.getPackageName();
        this.channel = channel;
        this.versionCode = versionCode;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
