/*
 * Clears LocalBroadcastManager's cached singleton by reflection before and after every test, so a
 * test's broadcasts reach only the receivers registered during that test.
 */
package com.lordavia.commonapi.util;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives each test a bus of its own. EventBus's LocalBroadcastManager is a process-wide singleton,
 * and Robolectric starts a new application for every test, so without this the receivers of an
 * earlier test's screens (never destroyed) would get this test's broadcasts.
 */
public class FreshEventBus extends ExternalResource {
    @Override
    protected void before() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Override
    protected void after() {
        // Clearing again afterwards leaves no receivers behind for whatever runs next.
        before();
    }
}
