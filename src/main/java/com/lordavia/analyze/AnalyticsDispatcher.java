/*
 * Turns the app's analytics calls into info log lines through a lazily created singleton. Every
 * method formats its arguments into one string and writes it under the same tag. Nothing is stored
 * or sent anywhere else.
 */
package com.lordavia.analyze;

import com.lordavia.commonapi.util.Logger;

import java.util.Arrays;

/**
 * Hands the app's analytics events (sign-in and sign-off, pay events) to the log under the
 * "Analytics" tag.
 */
public class AnalyticsDispatcher {
    private static AnalyticsDispatcher instance;

    private AnalyticsDispatcher() {
    }

    /**
     * synchronized, so two threads asking at the same time still get the same instance.
     */
    public static synchronized AnalyticsDispatcher getInstance() {
        if (instance == null) {
            instance = new AnalyticsDispatcher();
        }
        return instance;
    }

    public void onProfileSignIn(UserProfile profile, String userId) {
        Logger.info("Analytics", "signIn " + profile + " " + userId);
    }

    public void onProfileSignOff(UserProfile profile) {
        Logger.info("Analytics", "signOff " + profile);
    }

    /**
     * Each pair is {key, value}.
     */
    public void logEvent(String name, String[]... pairs) {
        // For example, name "pay" with {"sku","a"} and {"n","2"} logs "pay [sku, a] [n, 2]"; with
        // no pairs, only the name is logged.
        StringBuilder sb = new StringBuilder(name);
        for (String[] pair : pairs) {
            sb.append(' ').append(Arrays.toString(pair));
        }
        Logger.info("Analytics", sb.toString());
    }

    public void logEventWithAttribute(String name, String key, String value) {
        logEvent(name, new String[]{key, value});
    }

    public void logEventWithNumber(String name, String key, float value) {
        // Uses String.valueOf on a float, so 3f is written as "3.0".
        logEvent(name, new String[]{key, String.valueOf(value)});
    }
}
