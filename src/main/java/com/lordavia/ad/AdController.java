/*
 * Tries an ordered list of candidate ads for one position inside a container, one at a time. The
 * constructor filters and orders the strategy's entries. showIn resets the cursor and calls
 * showNext, which builds the next entry that can be built, attaches adEvents to it, passes it to
 * the listener and starts it by its kind. An error from the current ad is posted to the
 * main-thread handler and, if that ad is still current, moves the cursor on. When the list runs
 * out, the listener gets onAdFailed.
 */
package com.lordavia.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.lordavia.ad.base.AbstractAd;
import com.lordavia.ad.base.AdContainer;
import com.lordavia.ad.base.AdProvider;
import com.lordavia.ad.base.AdView;
import com.lordavia.ad.base.BannerAd;
import com.lordavia.ad.base.FeedAd;
import com.lordavia.ad.base.InterstitialAd;
import com.lordavia.ad.base.PlainAd;
import com.lordavia.ad.base.SplashAd;
import com.lordavia.ad.base.SplashAd2;
import com.lordavia.ad.strategy.AdDisplay;
import com.lordavia.ad.strategy.AdStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs one strategy: it creates the first candidate ad in the container, and when that ad fails
 * it goes on to the next. When none is left the listener gets onAdFailed.
 */
public class AdController {
    /**
     * Filled once in the constructor and not changed afterwards; index walks it from 0.
     */
    private final List<AdDisplay> candidates = new ArrayList<>();
    private final String position;
    /**
     * Bound to the main looper, so error handling runs on the main thread whatever thread onError
     * arrives on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 means nothing has been tried yet. showNext pre-increments, so the first candidate tried
     * is index 0.
     */
    private int index = -1;
    private AbstractAd currentAd;
    private AdListener listener;
    private ViewGroup container;
    private Class<?> targetActivity;
    /**
     * Read only by showIn, so turning it off does not stop an ad that is already showing.
     */
    private boolean adAllowed = true;
    /**
     * Once set it is never cleared, and it blocks showIn as well as error steps that were already
     * posted.
     */
    private boolean destroyed;

    public interface AdListener {
        /**
         * Called when the ad is created, before it loads, so per-ad listeners can be added.
         */
        void onAdLoaded(AbstractAd ad);

        void onAdFailed();

        default void onAdClosed() {
        }
    }

    /**
     * Attached to every ad this controller creates. Errors move on to the next candidate, and
     * closes are passed to the client listener.
     */
    private final com.lordavia.ad.base.AdListener adEvents = new com.lordavia.ad.base.AdListener() {
        @Override
        public void onError(String error) {
            // Captured now so the posted step can tell whether this ad is still current. An error
            // from an ad that was already replaced or reset is ignored, instead of skipping a
            // candidate.
            final AbstractAd failed = currentAd;
            handler.post(() -> {
                if (!destroyed && failed == currentAd) showNext();
            });
        }

        @Override
        public void onClosed() {
            if (listener != null) listener.onAdClosed();
        }
    };

    /**
     * Candidates are the strategy's entries for this channel and country: only the first when it
     * has useTopMost, otherwise all, ordered by rate, highest first.
     */
    AdController(@Nullable AdStrategy strategy) {
        // The position is copied to every ad created. With a null strategy or no displays the list
        // stays empty, and showIn reports onAdFailed at once.
        position = strategy != null ? strategy.getAdPosition() : null;
        if (strategy == null || strategy.getDisplays() == null) return;
        String channel = AdManager.getInstance().getChannel();
        String country = Locale.getDefault().getCountry();
        for (AdDisplay display : strategy.getDisplays()) {
            // An empty channel or country on an entry matches every channel or country. The
            // country is compared without case, so "cn" matches a locale country of "CN".
            if (!TextUtils.isEmpty(display.getChannel()) && !display.getChannel().equals(channel)) continue;
            if (!TextUtils.isEmpty(display.getCountry()) && !display.getCountry().equalsIgnoreCase(country)) continue;
            candidates.add(display);
        }
        // useTopMost is read from the first entry left after filtering; every other entry is then
        // dropped and rates are ignored.
        if (!candidates.isEmpty() && candidates.get(0).isUseTopMost()) {
            candidates.subList(1, candidates.size()).clear();
        } else {
            // Highest rate first, e.g. rates 0.2, 0.7, 0.5 become 0.7, 0.5, 0.2. List.sort is
            // stable, so entries with equal rates keep their config order.
            candidates.sort((a, b) -> Float.compare(b.getRate(), a.getRate()));
        }
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The container must be non-null before showNext runs, because createAd takes its context.
     * When ads are off or the controller is destroyed, it returns without telling the listener.
     */
    public void showIn(ViewGroup container) {
        this.container = container;
        if (!adAllowed || destroyed) return;
        // Starting again from -1 means a second showIn retries the list from the top.
        index = -1;
        showNext();
    }

    private void showNext() {
        // The previous ad is reset before it is replaced, and clearing currentAd turns any later
        // error from it into a no-op in adEvents.
        if (currentAd != null) currentAd.reset();
        currentAd = null;
        // Entries that createAd cannot build are skipped. For example, with three candidates where
        // the first gives null, the second is created and index stays 1 until that ad fails.
        while (++index < candidates.size()) {
            AdDisplay display = candidates.get(index);
            AbstractAd ad = createAd(display, container.getContext());
            if (ad == null) continue;
            currentAd = ad;
            ad.setAdPosition(position);
            ad.setAdType(display.getAdType());
            // Splash ads get a reference back to this controller and, if setTargetActivity was
            // called earlier, the activity class.
            if (ad instanceof SplashAd2) {
                ((SplashAd2) ad).setController(this);
                if (targetActivity != null) ((SplashAd2) ad).setSplashTarget(targetActivity);
            }
            // adEvents is attached before the client sees the ad in onAdLoaded, and start runs
            // only after that callback, so listeners added there are in place before loading
            // begins.
            ad.addListener(adEvents);
            if (listener != null) listener.onAdLoaded(ad);
            start(ad);
            return;
        }
        // Reached when the list is empty, or when every remaining entry failed or could not be
        // built.
        if (listener != null) listener.onAdFailed();
    }

    /**
     * Picks the AdManager factory by the entry's adType. An Activity is needed for the splash and
     * the self-showing ads; other types take any context.
     */
    @Nullable
    private AbstractAd createAd(AdDisplay display, Context context) {
        // A missing name becomes "*" and is passed to findProvider with the unit id and type. If a
        // provider is found, its name goes to the factory; otherwise the entry's own name does.
        AdManager manager = AdManager.getInstance();
        String type = display.getAdType();
        String unitId = display.getUnitId();
        String name = TextUtils.isEmpty(display.getAdName()) ? "*" : display.getAdName();
        // Without a type or unit id the entry cannot be built, and showNext moves on.
        if (type == null || TextUtils.isEmpty(unitId)) return null;
        AdProvider provider = manager.findProvider(name, unitId, type);
        String adName = provider != null ? provider.getAdName() : name;
        Activity activity = AbstractAd.getActivity(context);
        // Each type string goes to the factory in its case. The three cases that need an Activity
        // return null when the context has none, and an unknown type also returns null.
        switch (type) {
            case "splash":
                return activity == null ? null : manager.createNativeAd(activity, unitId, adName, type);
            case "banner":
                return manager.createPlainAd(context, unitId, adName, type);
            case "native":
                return manager.createFeedAd(context, unitId, adName, type);
            case "feed":
                return manager.createDualFeedAd(context, unitId, adName, type);
            case "list":
                return manager.createSplashAd(context, unitId, adName);
            case "reward":
                return manager.createInterstitialAd(context, unitId, adName, type);
            case "interstitial":
                return activity == null ? null : manager.createBannerAd(activity, unitId, adName, type);
            case "reward_video":
                return activity == null ? null : manager.createRewardAd(activity, unitId, adName, type);
            default:
                return null;
        }
    }

    /**
     * How loading starts depends on the ad's kind. An ad of none of these kinds is created but
     * never started.
     */
    private void start(AbstractAd ad) {
        if (ad instanceof AdView) {
            ((AdView) ad).load();
        } else if (ad instanceof FeedAd) {
            FeedAd feedAd = (FeedAd) ad;
            // The container is captured now, so the render callback draws the first loaded ad
            // (index 0) into this container even if showIn sets another one later.
            final ViewGroup parent = container;
            feedAd.setListener((loaded, count) -> loaded.renderAt(parent, 0));
            // Requests a single ad, matching the single render at index 0.
            feedAd.loadAndShow(parent, 1);
        } else if (ad instanceof SplashAd) {
            ((SplashAd) ad).load(container, 1);
        } else if (ad instanceof PlainAd || ad instanceof BannerAd || ad instanceof SplashAd2
                || ad instanceof InterstitialAd) {
            // These kinds start their own load when they are given the container.
            ad.detachView(container);
        }
    }

    @Nullable
    public AbstractAd getCurrentAd() {
        return currentAd;
    }

    /**
     * True while a candidate exists after the current index, e.g. index 1 of three gives true and
     * index 2 gives false. Before any show it is true if the list is non-empty.
     */
    public boolean hasNextAd() {
        return index + 1 < candidates.size();
    }

    /**
     * This is final: later showIn calls and error steps already posted do nothing.
     */
    public void destroy() {
        destroyed = true;
        if (currentAd != null) currentAd.reset();
        currentAd = null;
        // Dropping the listener stops onAdClosed and onAdFailed from reaching the client.
        listener = null;
    }

    public void pause() {
        if (currentAd != null) currentAd.onPause();
    }

    public void resume() {
        if (currentAd != null) currentAd.onResume();
    }

    public void setAdAllowed(boolean allowed) {
        this.adAllowed = allowed;
    }

    /**
     * Comes from AdHostDelegate's shared state, not from this controller's container.
     */
    @Nullable
    public AdContainer getHost() {
        return AdHostDelegate.getControlHost();
    }

    /**
     * Must be called before showIn to reach the splash ad that showIn creates.
     */
    public void setTargetActivity(Class<?> cls) {
        this.targetActivity = cls;
    }
}
