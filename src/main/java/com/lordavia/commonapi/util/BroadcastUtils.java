/*
 * Forwards to EventBus and UserEvents so the pay screens share one bus. Unlike the one-argument
 * EventBus.register, register here filters for the user-change action only.
 */
package com.lordavia.commonapi.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The EventBus under the name the pay screens use; register listens to user changes.
 */
public class BroadcastUtils {
    public static void register(BroadcastReceiver receiver) {
        EventBus.register(receiver, new IntentFilter(EventBus.userChangeAction));
    }

    public static void unregister(BroadcastReceiver receiver) {
        EventBus.unregister(receiver);
    }

    /**
     * Sends a user-change broadcast with type as its int extra.
     */
    public static void notifyEvent(int type) {
        UserEvents.post(type);
    }

    public static void send(Intent intent) {
        EventBus.send(intent);
    }
}
