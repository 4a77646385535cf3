package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's set-up (a vendor service: the real SDK reports to the vendor's
 * servers, and its start takes more arguments than the app passes): the pre-start only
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
