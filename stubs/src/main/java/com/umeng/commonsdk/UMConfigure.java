package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's set-up (the SDK itself is not available): the pre-start only
 * notes the key and channel, the start after consent begins the (logged) collection.
 */
public class UMConfigure {
    private static final String TAG = "Analytics";

    public static void preInit(Context context, String key, String channel) {
        Log.i(TAG, "pre-start " + key + " " + channel + ": nothing collected");
    }

    public static void init(Context context, String key, String channel) {
        Log.i(TAG, "start " + key + " " + channel + ": collecting");
    }
}
