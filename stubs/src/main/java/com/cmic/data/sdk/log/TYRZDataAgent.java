/*
 * Stand-in for the China Mobile data SDK: events go to the logger set with setDebug, once init
 * has given the app id and TID. No network.
 */
package com.cmic.data.sdk.log;

import android.content.Context;

import java.util.Map;

public class TYRZDataAgent {
    private static String appId;
    private static String tid;
    private static IRzLogger logger;

    public static void init(Context context, String id, String terminalId) {
        appId = id;
        tid = terminalId;
    }

    public static void setDebug(IRzLogger debugLogger) {
        logger = debugLogger;
    }

    public static void onEvent(String event, Map<String, String> params) {
        if (logger != null) logger.d("TYRZDataAgent", appId + "/" + tid + " " + event + " " + params);
    }
}
