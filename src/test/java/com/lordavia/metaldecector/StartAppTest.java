/*
 * Runs the app under Robolectric from its launcher intent to the main screen and back out,
 * checking each screen before the next step. Robolectric only records the intents an activity
 * starts, so launch turns each recorded intent into a controller, and the test drives that
 * controller's lifecycle by hand. runFor advances the paused main looper so that posted and
 * delayed work, such as ad display, fragment commits and activity requests, actually runs. The
 * steps depend on their order: the consent dialog from the first launch is compared again after
 * the resume, and each getNextStartedActivity call consumes the intent it returns.
 */
package com.lordavia.metaldecector;

import org.junit.Rule;
import com.lordavia.commonapi.util.FreshEventBus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.lordavia.ad.AdHostDelegate;
import com.lordavia.common.AppInitializer;
import com.lordavia.commonapi.entiy.Config;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.commonui.ServerScreens;
import com.lordavia.metaldetector.cn.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/**
 * Starts the app as the launcher does: the manifest's application, then its launcher activity,
 * through consent and the splash ad to the main screen. Prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Rule
    public final FreshEventBus freshEventBus = new FreshEventBus();


    /**
     * Runs once before both tests, which therefore share one running server; JUnit requires the
     * method to be static.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ServerScreens.start();
    }

    /**
     * Runs once after both tests, even when one fails, so the server does not outlive the class.
     */
    @AfterClass
    public static void stopServer() {
        ServerScreens.stop();
    }

    private static void reached(Activity activity, String what) {
        // For example, reached(activity, "(detector tab)") on the main screen prints "Reached:
        // MainActivity (detector tab)".
        System.out.println("Reached: " + activity.getClass().getSimpleName() + " " + what);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // Only explicit intents work: the target class is loaded by name from the intent's
        // component, so an intent carrying only an action fails with a NullPointerException at
        // getComponent().
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate and resume and makes the window visible, so
        // anything the activity shows on start, such as the consent dialog, exists when launch
        // returns.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The view showing this text: the ad stand-in's close control. */
    static View findText(View view, String text) {
        // Depth-first: a TextView whose text equals the string wins, compared by content so
        // spanned text matches too; otherwise children are searched in index order, the first
        // match is returned, and null means no view holds the text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void runFor(long millis) {
        // Advances the main looper's clock by the given time and runs every task due by then, so
        // delayed posts such as a splash timer fire without real waiting. 100 ms is enough for
        // fragment transactions, which commit on a later looper pass rather than inside the click.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void startsThroughConsentAndSplashToTheDetector() throws Exception {
        // Robolectric builds the application named in the manifest, so this fails if the manifest
        // names another class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // The package manager answers with the manifest's MAIN/LAUNCHER activity, so the test
        // starts whatever the manifest marks as launcher rather than a class it names.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> splash = launch(launcher);
        // The most recently shown dialog; null here means the launch showed no consent.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull("first start shows the consent", consent);
        reached(splash.get(), "(privacy consent)");
        // android.R.id.button1 is the id of an AlertDialog's positive button, so this accepts the
        // consent.
        consent.findViewById(android.R.id.button1).performClick();
        // Ten seconds of looper time give the splash's delayed work room to show its ad and
        // request the next activity.
        runFor(10000);
        // Found by its text because the test has no id for the close control; null means the ad
        // never showed.
        View shown = findText(splash.get().getWindow().getDecorView(), "×");
        assertNotNull("the splash ad shows", shown);
        reached(splash.get(), "(splash ad)");
        // Removes the recorded intent from Robolectric's queue, so a later call returns the next
        // one or null.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull("the splash leads on", next);
        assertTrue(splash.get().isFinishing());
        // The main screen is created before the splash is torn down, the same order the system
        // uses when one activity replaces another.
        ActivityController<? extends Activity> main = launch(next);
        splash.pause().stop().destroy();
        MainActivity activity = (MainActivity) main.get();
        Fragment detector = activity.getSupportFragmentManager().findFragmentByTag("mainFragment");
        assertTrue(detector instanceof MainFragment && detector.isVisible());
        reached(activity, "(detector tab)");

        // Each tab click is followed by runFor so its fragment transaction commits. The asserts
        // expect tabs to switch by hide and show, leaving the detector fragment in place and
        // hidden.
        activity.findViewById(R.id.ll_compass).performClick();
        runFor(100);
        Fragment compass = activity.getSupportFragmentManager().findFragmentByTag("compassFragment");
        assertTrue(compass instanceof CompassFragment && compass.isVisible() && detector.isHidden());
        activity.findViewById(R.id.ll_setting).performClick();
        runFor(100);
        // findFragmentByTag returns null if this tab added no fragment, so a failure here shows as
        // a NullPointerException rather than an assertion message.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("settingFragment").isVisible() && compass.isHidden());
        activity.findViewById(R.id.ll_home).performClick();
        runFor(100);
        assertTrue(detector.isVisible());

        // To the background and back: the resume splash, which only finishes.
        main.pause().stop();
        // Stopping and restarting the same controller imitates the return from the background; the
        // main screen is expected to request the resume splash by its action.
        main.start().resume();
        Intent resume = shadowOf(activity).getNextStartedActivity();
        assertEquals("MVT_ACTION_RESUME_SPLASH_SHOW", resume.getAction());
        ActivityController<? extends Activity> resumeSplash = launch(resume);
        // assertSame on the dialog object: had the resume splash shown any dialog, the latest one
        // would no longer be the first launch's consent.
        assertSame("no consent again", consent, ShadowDialog.getLatestDialog());
        runFor(3000);
        View resumeShown = findText(resumeSplash.get().getWindow().getDecorView(), "×");
        assertNotNull("the resume splash shows its ad", resumeShown);
        reached(resumeSplash.get(), "(resume splash)");
        assertTrue(resumeSplash.get().isFinishing());
        // The resume splash must close without queueing another intent, which would open a second
        // main screen.
        assertNull("no second main screen", shadowOf(resumeSplash.get()).getNextStartedActivity());
        resumeSplash.pause().stop().destroy();

        // Back shows the exit sheet; its confirm finishes the app.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runFor(100);
        DialogFragment exit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BottomExitDialogFragment");
        assertNotNull("back shows the exit sheet", exit);
        assertFalse(activity.isFinishing());
        // The confirm click finishes the activity at once; no looper time runs between it and the
        // check.
        exit.getDialog().findViewById(R.id.btn_exit_confirm).performClick();
        assertTrue(activity.isFinishing());
        reached(activity, "(exit confirmed, finishing)");
        main.pause().stop().destroy();
    }

    @Test
    public void shortDramaTabOpensTheHostsFragment() {
        // Gson's default reader accepts the unquoted names, giving a Config whose pangrowthConfig
        // has openDJ set to true.
        Config config = new Gson().fromJson("{pangrowthConfig:{openDJ:true}}", Config.class);
        config.setLastGetTime(System.currentTimeMillis());
        // Written to the path CommonDialogManager reports, stamped with the current time as its
        // fetch time, before the activity is built so the first screen finds it.
        JsonCache.writeObject(config, CommonDialogManager.getConfigCachePath());
        // The detector tab loads the cached remote config; the host is not ready yet.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        activity.refreshAdVideoVisibility();
        View tab = activity.findViewById(R.id.cl_ad_video);
        assertEquals(View.GONE, tab.getVisibility());
        try {
            // The only change between the GONE check and the VISIBLE check is this call, so the
            // tab's visibility must depend on what init sets up.
            AppInitializer.init(RuntimeEnvironment.getApplication());
            activity.refreshAdVideoVisibility();
            assertEquals(View.VISIBLE, tab.getVisibility());
            tab.performClick();
            runFor(100);
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("shortPlayFragment").isVisible());
            reached(activity, "(short-drama tab)");
        } finally {
            // AdHostDelegate is a process-wide singleton; clearing its host in finally keeps the
            // host from this test's init, even after a failure, from reaching later tests.
            AdHostDelegate.getInstance().setHost(null);
            main.pause().stop().destroy();
        }
    }
}
