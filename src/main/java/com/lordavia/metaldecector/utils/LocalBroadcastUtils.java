/*
 * Thin wrappers over EventBus. Receivers register with an IntentFilter and unregister by receiver
 * alone; the warm-limit helper builds a filter for the single warmLimitAction.
 */
package com.lordavia.metaldecector.utils;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.lordavia.commonapi.util.EventBus;

/**
 * The app's receivers on the common EventBus, so broadcasts sent through BroadcastUtils (such as
 * the VIP screen's "hide countdown") reach them.
 */
public class LocalBroadcastUtils {
    /**
     * Public and not final, so a new registration listens for whatever value this holds at that
     * moment.
     */
    public static String warmLimitAction = "com.lordavia.metaldecector.ACTION_WARM_LIMIT";

    public static void registerWarmLimitReceiver(BroadcastReceiver receiver) {
        registerReceiver(receiver, new IntentFilter(warmLimitAction));
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        EventBus.register(receiver, filter);
    }

    /**
     * Drops every filter the receiver was registered with.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        EventBus.unregister(receiver);
    }
}
