/*
 * Manages interstitial ads per Activity: initAd creates a worker bound to that activity's window,
 * and it starts loading only when the shared preload flag is on. Each worker reports through its
 * own InterstitialListener, which updates the shared loaded and loading flags and forwards load
 * state, clicks and closes to the listener registered for that activity. Failed loads retry every
 * 8 seconds while preloading, and otherwise retry once at once. showLoadedAd shows a ready ad and
 * then reports it as no longer loaded, and activityDestroy drops the activity's entries.
 */
package com.lordavia.ad.service.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.lordavia.ad.core.AdLog;
import com.lordavia.ad.core.IInterstitialAdService;
import com.lordavia.ad.core.InterstitialAd;
import com.xiaomi.ad.common.pojo.AdType;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdService implements IInterstitialAdService {
    /**
     * One worker per activity, keyed by the Activity instance; initAd replaces any earlier entry
     * and only activityDestroy removes it.
     */
    private Map<Activity, IAdWorker> adWorkers = new HashMap<>();

    private static String TAG = "InterstitialAd";
    private Context context;
    private final String adId;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks for an activity with no registered listener are silently skipped by the notify
     * methods.
     */
    private Map<Activity, InterstitialAd.LoadListener> listeners = new HashMap<>();
    /**
     * These flags are shared by all activities, not tracked per activity.
     */
    private boolean loaded = false;
    private boolean pendingShow = false;
    private boolean loading = false;
    /**
     * Starts at 1, so a failure that arrives without a prior startLoading call, such as a worker
     * creation error, gets no immediate retry in non-preload mode.
     */
    private int retryCount = 1;

    public InterstitialAdService(Context context, String adId, String adType) {
        this.context = context;
        this.adId = adId;

    }

    public InterstitialAdService(Context context, String adId) {
        this.context = context;
        this.adId = adId;
    }

    @Override
    public void showAd(Activity context) {
    }

    public void showLoadedAd(Activity context) {
        if (adWorkers.get(context) == null) return;
        IAdWorker interstitialAd = adWorkers.get(context);
        try {
            if (interstitialAd.isReady()) {
                interstitialAd.show();
            }
        } catch (Exception e) {
            AdLog.log("show MiAd interstitial AD error:", e);
        }

        // Cleared whether or not the ad was ready or show threw, so the listener is told the ad is
        // no longer available.
        loaded = false;
        notifyLoadState(context);
    }

    @Override
    public void initAd(Activity context) {
        createAdWorker(context);
        if (AdService.IsPrestrain) {
            startLoading(context);
        }

    }

    public boolean isAdLoaded(Activity context) {
        return false;
    }

    @Override
    public void registerInterstitialAdListener(Activity context, InterstitialAd.LoadListener listener) {
        listeners.put(context, listener);
    }


    @Override
    public void activityDestroy(Activity context) {
        // After removal, later SDK callbacks for this activity find no listener and are ignored.
        adWorkers.remove(context);
        listeners.remove(context);

    }

    /**
     * Guards against overlapping requests. The flag is cleared when a load succeeds or finally
     * fails.
     */
    private void startLoading(Activity context) {
        if (loading) {
            return;
        }
        loading = true;
        // Resetting to 0 grants each new load sequence exactly one immediate retry in non-preload
        // mode.
        retryCount = 0;
        loadInterstitial(context);
    }

    private void loadInterstitial(Activity context) {
        try {
            if (adWorkers.get(context) == null) return;
            // A worker that already holds an ad is reported as loaded at once instead of
            // requesting again.
            if (adWorkers.get(context).isReady()) {
                loaded = true;
                listeners.get(context).onLoadStateChanged(loaded);
            } else {
                // The result arrives later through InterstitialListener.onAdLoaded or onAdFailed.
                adWorkers.get(context).load(adId);
            }
        } catch (Exception e) {
            AdLog.log("load interstitial MiAd  error:", e);
            e.printStackTrace();
        }
    }


    private void createAdWorker(Activity context) {
        try {
            // The activity's decor view is the container, so the SDK can place the interstitial
            // over the whole window.
            IAdWorker adWorker = AdWorkerFactory.getAdWorker(context,
                    (ViewGroup) context.getWindow().getDecorView(),
                    new InterstitialListener(context),
                    AdType.AD_INTERSTITIAL);
            adWorkers.put(context, adWorker);
        } catch (Exception e) {
            // A creation error goes through the same failure path as a failed load, so the
            // listener hears loaded=false and the retry rules apply.
            onLoadFailed(context);
            AdLog.log("init interstitial MiAd error.", e);
            e.printStackTrace();
        }

    }


    private void notifyLoadState(Activity context) {
        if (listeners.get(context) == null) return;
        listeners.get(context).onLoadStateChanged(loaded);
        if (pendingShow && loaded) {
            pendingShow = false;
            showLoadedAd(context);
        }
    }

    private void notifyClosed(Activity context) {
        if (listeners.get(context) == null) return;
        listeners.get(context).onAdClosed();
    }

    private void notifyClicked(Activity context) {
        if (listeners.get(context) == null) return;
        listeners.get(context).onAdClicked();
    }

    private void onLoadFailed(final Activity context) {
        loaded = false;
        notifyLoadState(context);

        if (AdService.IsPrestrain) {
            // Cleared before scheduling so the delayed startLoading passes its overlap guard;
            // retries repeat every 8000 ms for as long as loads keep failing.
            loading = false;
            // retry preloading after a delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLoading(context);
                }
            }, 8000);
        } else {
            // Example: startLoading sets 0; first failure sees 0 <= 0, raises it to 1 and reloads;
            // second failure sees 1, logs and clears loading.
            if (retryCount <= 0) {
                AdLog.log("InterstitialAdService 加载重试");
                retryCount++;
                loadInterstitial(context);
            } else {
                AdLog.log("InterstitialAdService 重试完成,没有请求道广告");
                loading = false;
            }
        }

    }


    /**
     * Remembers which activity its worker belongs to so events reach that activity's listener.
     */
    private class InterstitialListener implements MimoAdListener {
        private Activity activity;

        InterstitialListener(Activity context) {
            this.activity = context;
        }

        @Override
        public void onAdLoaded(int size) {
            // Clearing loading lets a later startLoading run again.
            loading = false;
            loaded = true;
            notifyLoadState(activity);
        }

        @Override
        public void onAdPresent() {
            AdLog.log("interstitial MiAd onAdPresent");
        }

        @Override
        public void onAdClick() {
            AdLog.log("interstitial MiAd onAdClick");
            notifyClicked(activity);
        }

        @Override
        public void onAdDismissed() {
            AdLog.log("interstitial MiAd onAdDismissed");
            // In preload mode the next ad is requested as soon as this one closes, before
            // listeners hear of the close.
            if (AdService.IsPrestrain) {
                startLoading(activity);
            }
            notifyClosed(activity);
        }

        @Override
        public void onAdFailed(String message) {
            AdLog.logError("InterstitialAdService", String.format("InterstitialAd onAdFailedToLoad (%s)", message));
            onLoadFailed(activity);
        }

        @Override
        public void onStimulateSuccess() {
            AdLog.log("interstitial MiAd onStimulateSuccess");
        }
    }
}
