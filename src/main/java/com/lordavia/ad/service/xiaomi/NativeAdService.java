/*
 * Loads native feed ads for NativeAdItem entries, keeping a registry of known items and one Mimo
 * worker per item. addInitAd registers an item and preloads it when the preload flag is on.
 * getAdView hands out a ready view if one exists, or attaches the caller's listener to the stored
 * item, and in every case requests a fresh load. Any load failure goes through resetAd, which
 * tells the item's listener, clears the item's view and loaded state, and schedules another load
 * after 8 seconds while preloading.
 */
package com.lordavia.ad.service.xiaomi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.lordavia.ad.core.AdLog;
import com.lordavia.ad.core.INativeAdService;
import com.lordavia.ad.core.model.NativeAdItem;
import com.xiaomi.ad.common.pojo.AdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdService implements INativeAdService {
    private static String TAG = "NativeAdService";
    private Context context;
    private final boolean debug;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Membership is tested with contains and indexOf, so items are matched by equals, not
     * identity.
     */
    private List<NativeAdItem> ads = new ArrayList<>();
    /**
     * Keyed by item through HashMap, so equals and hashCode of NativeAdItem decide whether a
     * worker is reused.
     */
    private Map<NativeAdItem, IAdWorker> adWorkers = new HashMap<>();

    public NativeAdService(Boolean debug, Context context) {
        this.debug = debug;
        this.context = context;
    }

    @Override
    public void addInitAd(final NativeAdItem ad) {
        // An item already registered is ignored, so repeated calls do not start duplicate loads.
        if (ads.contains(ad)) {
            return;
        }
        ads.add(ad);
        if (AdService.IsPrestrain && !ad.isLoaded()) {
            loadNativeAd(ad, -1);
        }
    }

    @Override
    public View getAdView(NativeAdItem ad, INativeAdService.NativeAdListener listener) {
        if (ads.contains(ad)) {
            // The stored instance may differ from the argument but compare equal; its view and
            // load time are the ones used.
            NativeAdItem readyAd = ads.get(ads.indexOf(ad));
            long time = readyAd.getLoadTime();
            View readyAdView = readyAd.getAdView();

            // A new load is requested on every call, even when a view is handed back, so a later
            // request can be served.
            loadNativeAd(readyAd, -1);
            if (readyAdView != null) {
                // With a listener the view is returned directly; without one it is delivered to
                // the argument item with its load time and null is returned.
                if (listener != null) {
                    return readyAdView;
                } else {
                    ad.deliverAdView(readyAdView, time);
                    return null;
                }
            }

            // No view ready yet: the listener waits on the stored item for the pending load, and
            // resetAd calls it on failure.
            readyAd.setListener(listener);

        } else {
            ad.setListener(listener);
            ads.add(ad);
            loadNativeAd(ad, -1);
        }
        return null;
    }

    /**
     * Requests size ads in one load without adding the item to the registry, so addInitAd and
     * getAdView do not see it.
     */
    public void getMultiAdView(NativeAdItem ad, INativeAdService.NativeAdListener listener, int size) {
        AdLog.log(TAG, "NativeAdService MiAD getMultiAdView size:" + size);
        ad.setListener(listener);
        loadNativeAd(ad, size);
    }

    public void removeLordaviaNativeADListener(NativeAdItem ad) {
        ad.setListener((INativeAdService.NativeAdListener) null);
    }

    private void resetAd(final NativeAdItem ad) {
        // The failure is reported before the listener is detached, so each listener hears at most
        // one failure per reset.
        if (ad.getListener() != null) {
            ad.getListener().onAdFailed();
        }
        ad.setListener((INativeAdService.NativeAdListener) null);
        ad.setLoaded(false);
        ad.setAdView((View) null);
        // isLoaded was just set false, so only the preload flag decides whether a retry runs 8000
        // ms later.
        if (AdService.IsPrestrain && !ad.isLoaded()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNativeAd(ad, -1);
                }
            }, 8000);
        }
    }


    private void loadNativeAd(final NativeAdItem ad, int size) {

        IAdWorker adWorker = adWorkers.get(ad);
        if (adWorker == null) {
            try {

                // No container is given because native views are handed to callers rather than
                // placed by the SDK.
                adWorker = AdWorkerFactory.getAdWorker(context, null,
                        new NativeListener(ad),
                        AdType.AD_STANDARD_NEWSFEED);
                adWorkers.put(ad, adWorker);
            } catch (Exception e) {
                e.printStackTrace();
                AdLog.log(TAG, "NativeAdService MiAD getAdWorker error.", e);
                // After a creation error adWorker stays null, so the load below is skipped.
                resetAd(ad);
            }
        }
        if (adWorker != null) {
            try {
                // The worker is recycled before every load, which releases whatever it held from
                // the previous request.
                adWorker.recycle();
                // -1 loads with the SDK's default count
                if (size == -1) {
                    adWorker.load(ad.getAdId());
                } else {
                    adWorker.load(ad.getAdId(), size);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AdLog.log(TAG, "NativeAdService MiAD load error.", e);
                resetAd(ad);
            }
        }
    }


    /**
     * Binds SDK events to one item; only a failure triggers an action, a reset of that item.
     */
    class NativeListener implements MimoAdListener {

        private NativeAdItem ad;

        NativeListener(NativeAdItem ad) {
            this.ad = ad;
        }

        @Override
        public void onAdLoaded(int size) {

        }

        @Override
        public void onAdPresent() {
            AdLog.log(TAG, "NativeAdService MiAD onAdPresent");
        }

        @Override
        public void onAdClick() {
            AdLog.log(TAG, "NativeAdService MiAD onAdClick");
        }

        @Override
        public void onAdDismissed() {
            AdLog.log(TAG, "NativeAdService MiAD onAdDismissed");
        }

        @Override
        public void onAdFailed(String message) {
            AdLog.logError(TAG, "NativeAdService MiAD onAdFailed e : " + message);
            resetAd(ad);
        }

        @Override
        public void onStimulateSuccess() {
        }
    }
}
