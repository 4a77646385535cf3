/*
 * Stand-in for a Pangle full-screen video: a full-screen "Ad" block over the activity. It
 * reports shown, clicked on a tap, complete after VIDEO_MILLIS, and close on its close control.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

public class TTFullScreenVideoAd {
    public static final long VIDEO_MILLIS = 15000;
    private final MediationNativeManager manager = new MediationNativeManager();
    private FullScreenVideoAdInteractionListener listener;
    private boolean complete;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        Runnable end = () -> {
            complete = true;
            if (listener != null) listener.onVideoComplete();
        };
        AdPlaceholder.fullScreen(activity,
                () -> {
                    if (listener != null) listener.onAdShow();
                    // The video is only a timer that starts when the block is first on screen; the
                    // real SDK reports completion when playback ends.
                    AdPlaceholder.postDelayed(end, VIDEO_MILLIS);
                },
                () -> {
                    if (listener != null) listener.onAdVideoBarClick();
                },
                () -> {
                    if (listener == null) return;
                    if (!complete) listener.onSkippedVideo();
                    listener.onAdClose();
                });
    }

    public MediationNativeManager getMediationManager() {
        return manager;
    }
}
