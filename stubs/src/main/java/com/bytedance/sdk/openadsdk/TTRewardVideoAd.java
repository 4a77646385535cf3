/*
 * Stand-in for a Pangle reward video: a full-screen "Ad" block over the activity. It reports
 * shown, clicked on a tap, and after VIDEO_MILLIS the end of the video with a valid reward;
 * its close control reports close (skipped when before the end).
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

public class TTRewardVideoAd {
    public static final long VIDEO_MILLIS = 15000;
    private final MediationNativeManager manager = new MediationNativeManager();
    private RewardAdInteractionListener listener;
    private boolean complete;
    private boolean closed;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        Runnable end = () -> {
            if (closed || listener == null) return;
            complete = true;
            listener.onVideoComplete();
            listener.onRewardVerify(true, 1, "reward", 0, "");
            listener.onRewardArrived(true, 0, new Bundle());
        };
        AdPlaceholder.fullScreen(activity,
                () -> {
                    if (listener != null) listener.onAdShow();
                    AdPlaceholder.postDelayed(end, VIDEO_MILLIS);
                },
                () -> {
                    if (listener != null) listener.onAdVideoBarClick();
                },
                () -> {
                    closed = true;
                    if (listener == null) return;
                    if (!complete) listener.onSkippedVideo();
                    listener.onAdClose();
                });
    }

    public MediationNativeManager getMediationManager() {
        return manager;
    }
}
