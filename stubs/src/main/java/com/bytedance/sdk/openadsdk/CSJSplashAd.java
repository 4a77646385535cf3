/*
 * Stand-in for a Pangle splash ad: a full-size "Ad" block. It reports shown when on screen,
 * clicked on a tap, and close on its close control.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

public class CSJSplashAd {
    private final MediationNativeManager manager = new MediationNativeManager();
    private final View view;
    private SplashAdListener listener;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    CSJSplashAd(Context context) {
        view = AdPlaceholder.view(context,
                () -> {
                    if (listener != null) listener.onSplashAdShow(this);
                },
                () -> {
                    if (listener != null) listener.onSplashAdClick(this);
                },
                () -> {
                    if (listener != null) listener.onSplashAdClose(this, 1);
                });
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public MediationNativeManager getMediationManager() {
        return manager;
    }
}
