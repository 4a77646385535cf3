/*
 * Runs the ad layer under Robolectric, with AdManager set up from config.json under the "test"
 * channel and a CmccAdProvider before every test. Each test drives one path — by position through
 * showAdNow, through AdFactory and an AdController, or on an ad object directly — then checks the
 * order of listener callbacks recorded in events, or the views and activities that result. The ad
 * views are found through their "Ad" label, and the close control is taken as the second child of
 * that label's parent. idle runs work posted to the main looper, and closeShownIn polls in real
 * time because the banner's image arrives off the main thread.
 */
package com.lordavia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.google.gson.Gson;
import com.lordavia.ad.base.AbstractAd;
import com.lordavia.ad.base.InterstitialAd;
import com.lordavia.ad.base.SplashAd2;
import com.lordavia.ad.strategy.AdsConfig;
import com.lordavia.ad.ttgromore.TtGromoreRewardVideoAd;
import com.lordavia.adcmcc.AdWebActivity;
import com.lordavia.metaldetector.cn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdFlowTest {
    /**
     * Callbacks from every listener in a test are appended here in arrival order, so tests assert
     * the exact sequence.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private FrameLayout container;

    /**
     * Maps controller callbacks to the words "created", "failed" and "closed"; onAdLoaded is
     * recorded as "created".
     */
    private final AdController.AdListener controllerEvents = new AdController.AdListener() {
        @Override
        public void onAdLoaded(AbstractAd ad) {
            events.add("created");
        }

        @Override
        public void onAdFailed() {
            events.add("failed");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }
    };

    @Before
    public void setUp() {
        // Reinitialised before each test, so a config replaced by an earlier test's updateConfig
        // does not carry over.
        AdManager.init(RuntimeEnvironment.getApplication(), "config.json", "test", new CmccAdProvider());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, such as the posted work that shows a
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findAd(View view) {
        // Depth-first search for a TextView whose text is exactly "Ad"; returns the first match,
        // or null when none exists.
        if (view instanceof TextView && "Ad".contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findAd(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Dialog shownDialog() {
        // Fails the test when no dialog was created or the latest one is not showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void showAdNowRunsTheInterstitial() {
        // Shows the ad for the "interstitial" position at once, in a dialog.
        AdManager.getInstance().showAdNow(activity, "interstitial", controllerEvents);
        idle();
        Dialog dialog = shownDialog();
        // The close control is taken as the sibling at index 1 beside the "Ad" label.
        View close = ((ViewGroup) findAd(dialog.getWindow().getDecorView()).getParent()).getChildAt(1);
        close.performClick();
        assertFalse(dialog.isShowing());
        // Exactly one creation and one close, with no failure in between.
        assertEquals(List.of("created", "closed"), events);
    }

    @Test
    public void rewardVideoClosedBeforeItsRewardReportsClosed() {
        // Same flow through a controller built from the "reward" strategy and placed in the
        // container.
        AdController controller = AdFactory.create(AdManager.getInstance().getStrategy("reward"));
        controller.setListener(controllerEvents);
        controller.showIn(container);
        idle();
        Dialog dialog = shownDialog();
        ((ViewGroup) findAd(dialog.getWindow().getDecorView()).getParent()).getChildAt(1).performClick();
        // Closing early reports a plain close; no failure is recorded.
        assertEquals(List.of("created", "closed"), events);
    }

    @Test
    public void rewardThatFailsVerificationGrantsNothing() {
        // Builds the reward ad directly so its loaded callback can be fed by hand, with no SDK
        // load.
        TtGromoreRewardVideoAd ad = (TtGromoreRewardVideoAd) AdManager.getInstance()
                .createInterstitialAd(activity, "102000005", "tt_gromore", "reward");
        ad.addListener(new InterstitialAd.RewardAdListener() {
            @Override
            public void onRewarded() {
                events.add("rewarded");
            }

            @Override
            public void onError(String error) {
                events.add("error");
            }
        });
        // Collects the interaction listener the ad registers on the video, so the test can call it
        // afterwards.
        List<TTRewardVideoAd.RewardAdInteractionListener> video = new ArrayList<>();
        ad.onRewardVideoAdLoad(new TTRewardVideoAd() {
            @Override
            public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
                video.add(listener);
            }

            @Override
            public void showRewardVideoAd(Activity activity) {
            }
        });
        // A reward whose verification flag is false must reach onError and never onRewarded.
        video.get(0).onRewardArrived(false, 0, new Bundle());
        assertEquals(List.of("error"), events);
    }

    @Test
    public void cmccPopupTapOpensAdWebActivity() {
        // A null listener is accepted for this position.
        AdManager.getInstance().showAdNow(activity, "interstitial_cmcc", null);
        idle();
        findAd(shownDialog().getWindow().getDecorView()).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdWebActivity.class.getName(), started.getComponent().getClassName());
        // The tap must pass the ad's target in the url extra.
        assertNotNull(started.getStringExtra("url"));
    }

    @Test
    public void adWebActivityShowsTheUrlAndClosesOrFinishesWithoutOne() {
        // An inline data URL, so the page needs no network.
        String url = "data:text/html,<h1>Ad</h1>";
        Intent intent = new Intent(activity, AdWebActivity.class).putExtra("url", url);
        AdWebActivity web = Robolectric.buildActivity(AdWebActivity.class, intent).setup().get();
        // The loaded URL is read back from the WebView's shadow.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals("移动广告", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        web.findViewById(R.id.close).performClick();
        assertTrue(web.isFinishing());
        // Started with no url extra, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(AdWebActivity.class).setup().get().isFinishing());
    }

    /** Waits for the CMCC banner's close button, which shows once its image is in. */
    private View closeShownIn(ViewGroup box) throws InterruptedException {
        View close = null;
        // Up to 100 rounds of 20 ms real time, each also draining the main looper, so about two
        // seconds before the assertion gives up.
        for (int i = 0; i < 100 && (close == null || close.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(20);
            idle();
            close = box.findViewById(R.id.iv_close);
        }
        assertEquals(View.VISIBLE, close.getVisibility());
        return close;
    }

    @Test
    public void cmccBannerShowsItsCloseOnceTheImageIsInAndTheCloseHidesIt() throws Exception {
        // One position "p" whose only display is a CMCC banner.
        String json = "{ads:[{position:'p',strategy:{show:true,displays:[{adName:'cmcc',adType:'banner',unitId:'10002'}]}}]}";
        // Replaces the config loaded in setUp for the rest of this test.
        AdManager.getInstance().updateConfig(new Gson().fromJson(json, AdsConfig.class));
        AdFactory.create(AdManager.getInstance().getStrategy("p")).showIn(container);
        closeShownIn(container).performClick();
        // The close hides the whole container, not only the banner.
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void cmccBannerShownIsNoFailureWhenItsActivityCloses() throws Exception {
        // A separate activity, so the test can tear it down while the banner is shown.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout box = new FrameLayout(screen.get());
        screen.get().setContentView(box);
        String json = "{ads:[{position:'p',strategy:{show:true,displays:[{adName:'cmcc',adType:'banner',unitId:'10002'}]}}]}";
        AdManager.getInstance().updateConfig(new Gson().fromJson(json, AdsConfig.class));
        AdController controller = AdFactory.create(AdManager.getInstance().getStrategy("p"));
        controller.setListener(controllerEvents);
        controller.showIn(box);
        closeShownIn(box);
        // Closing the activity clears its image request.
        screen.pause().stop().destroy();
        idle();
        // Teardown after the banner was shown adds no "failed" or "closed" event.
        assertEquals(List.of("created"), events);
    }

    @Test
    public void positionMissingFromConfigEndsInNoAdPath() {
        // An unknown position has no strategy.
        assertNull(AdManager.getInstance().getStrategy("no_such_position"));
        // Through showAdNow, a missing position reports "closed" at once, with no looper idle
        // needed.
        AdManager.getInstance().showAdNow(activity, "no_such_position", controllerEvents);
        // AdFactory accepts the null strategy; the controller it returns reports "failed" when
        // shown.
        AdController controller = AdFactory.create(AdManager.getInstance().getStrategy("no_such_position"));
        controller.setListener(controllerEvents);
        controller.showIn(container);
        // Both reports arrive synchronously, in this order.
        assertEquals(List.of("closed", "failed"), events);
    }

    private AdController splashFrom(String displays) {
        // Builds a one-position config whose display list is the given JSON array, in the order to
        // be tried.
        String json = "{ads:[{position:'splash',strategy:{show:true,displays:" + displays + "}}]}";
        AdManager.getInstance().updateConfig(new Gson().fromJson(json, AdsConfig.class));
        AdController controller = AdFactory.create(AdManager.getInstance().getStrategy("splash"));
        controller.setListener(new AdController.AdListener() {
            @Override
            public void onAdLoaded(AbstractAd ad) {
                // Splash events are heard only on ads handed to onAdLoaded, so only those can add
                // "splash error" or "dismissed".
                ad.addListener(new SplashAd2.SplashListener() {
                    @Override
                    public void onAdError(String error) {
                        events.add("splash error");
                    }

                    @Override
                    public void onAdDismissed() {
                        events.add("dismissed");
                    }
                });
            }

            @Override
            public void onAdFailed() {
                events.add("failed");
            }
        });
        controller.showIn(container);
        // Runs the looper twice before returning, so the splash load has been processed.
        idle();
        idle();
        return controller;
    }

    @Test
    public void splashAfterAnUnknownCodeIdShowsTheNextAndEndsOnClose() {
        AdController controller = splashFrom("[{adName:'tt_gromore',adType:'splash',unitId:'no-such-id'},"
                + "{adName:'tt_gromore',adType:'splash',unitId:'102000001'}]");
        // The display after the unknown unit id ends up loaded and current.
        assertTrue(controller.getCurrentAd().isLoaded());
        ((ViewGroup) findAd(container).getParent()).getChildAt(1).performClick();
        // The close of the second display yields a single "dismissed"; the first display's failure
        // records nothing.
        assertEquals(List.of("dismissed"), events);
    }

    @Test
    public void splashWithOnlyUnknownCodeIdsReportsTheError() {
        splashFrom("[{adName:'tt_gromore',adType:'splash',unitId:'no-such-id'}]");
        // With no display left to try, the splash error is recorded and then the controller's
        // failure.
        assertEquals(List.of("splash error", "failed"), events);
    }
}
