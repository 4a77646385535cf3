/*
 * Runs DJXSdk.init and then registers an anonymous AdHost whose fragment comes from the SDK and
 * whose readiness is the SDK's started state. The other host methods are empty, so the host keeps
 * no state of its own.
 */
package com.lordavia.common;

import android.app.Application;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.DJXSdk;
import com.lordavia.ad.AdHostDelegate;
import com.lordavia.ad.base.AdHost;

/**
 * Sets up the short-drama SDK and makes it the host behind AdHostDelegate: its fragment is the
 * main screen's short-drama tab.
 */
public class AppInitializer {

    public static void init(Application application) {
        DJXSdk.init(application);
        // DJXSdk.init has already run when the host is registered, so no caller of the host can
        // reach the SDK before init was called.
        AdHostDelegate.getInstance().setHost(new AdHost() {
            @Nullable
            @Override
            public Fragment getFragment() {
                return DJXSdk.createDramaFragment();
            }

            @Override
            public void showIn(ViewGroup parent) {
                // The SDK shows no icon entry.
            }

            @Override
            public boolean isReady() {
                // Read from DJXSdk on every call and never cached here.
                return DJXSdk.isStarted();
            }

            // The listener and the active flag are ignored; nothing here ever calls back into a
            // listener.
            @Override
            public void setListener(@NonNull ContainerListener listener) {
            }

            @Override
            public void setActive(boolean active) {
            }
        });
    }
}
