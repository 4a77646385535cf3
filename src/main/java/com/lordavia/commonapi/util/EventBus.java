/*
 * Routes every in-app broadcast through LocalBroadcastManager, so intents stay inside this process
 * and never reach other apps. The manager is fetched on each call from CommonApi's context, so
 * CommonApi must hold a context before any method here runs.
 */
package com.lordavia.commonapi.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lordavia.commonapi.CommonApi;

/**
 * The app's local broadcast bus. UserEvents and BroadcastUtils send and register through it.
 */
public class EventBus {
    public static final String userChangeAction = "com.lordavia.commonapi.ACTION_USER_CHANGE";
    public static final String configUpdateAction = "com.lordavia.commonapi.ACTION_CONFIG_UPDATE";
    public static final String ACTION_REFRESH_REPAIRS = "com.lordavia.commonapi.ACTION_REFRESH_REPAIRS";

    private static LocalBroadcastManager manager() {
        // LocalBroadcastManager.getInstance keeps one manager per application, so every call
        // reaches the same manager.
        return LocalBroadcastManager.getInstance(CommonApi.getInstance().getContext());
    }

    /**
     * Registers for all three actions; the receiver tells them apart by the intent's action.
     */
    public static void register(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(userChangeAction);
        filter.addAction(configUpdateAction);
        filter.addAction(ACTION_REFRESH_REPAIRS);
        register(receiver, filter);
    }

    public static void register(BroadcastReceiver receiver, IntentFilter filter) {
        manager().registerReceiver(receiver, filter);
    }

    /**
     * Safe for a receiver that was never registered.
     */
    public static void unregister(BroadcastReceiver receiver) {
        manager().unregisterReceiver(receiver);
    }

    public static void send(Intent intent) {
        // Delivery is asynchronous on the main looper, and only receivers registered here with a
        // matching action get the intent.
        manager().sendBroadcast(intent);
    }
}
