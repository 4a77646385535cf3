/*
 * Stand-in for the Pangle/GroMore SDK entry point (com.bytedance.sdk.openadsdk.TTAdSdk): init
 * keeps the config, start reports success when an app id was given. No network.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

public class TTAdSdk {
    private static TTAdConfig config;
    private static final TTAdManager MANAGER = new TTAdManager();

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    /**
     * The context is ignored; only the config is kept for start.
     */
    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static void start(Callback callback) {
        final TTAdConfig started = config;
        AdPlaceholder.post(() -> {
            if (started != null && !TextUtils.isEmpty(started.getAppId())) {
                callback.success();
            } else {
                callback.fail(4000, "app id missing");
            }
        });
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
