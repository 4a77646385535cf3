/*
 * Tests PrivacyPolicyManager's consent dialog, its policy update check, its key-value store and
 * its policy links, partly against the server run by ServerScreens. Dialog answers arrive through
 * RxJava observables; the tests either subscribe and idle the main looper so posted dialog work
 * runs, or block on the first answer. Tests that start the server stop it in finally, so a failed
 * assertion does not leave it running for the next test.
 */
package com.lordavia.userdatacollection.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;

import com.lordavia.commonui.ServerScreens;
import com.lordavia.metaldecector.SplashActivity;
import com.lordavia.userdatacollection.core.DataCollectionService;
import com.lordavia.userdatacollection.core.KeyValueStore;
import com.lordavia.userdatacollection.core.R;
import com.lordavia.userdatacollection.core.utils.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyManagerTest {

    private final List<Boolean> answers = new ArrayList<>();

    /**
     * Idling the main looper after subscribing lets the dialog's posted work run, so the dialog
     * exists before the latest one is read and cast.
     */
    private AlertDialog request(Activity activity) {
        new PrivacyPolicyManager().requestPermissions(activity, true, new ArrayList<>(), false)
                .subscribe(answers::add);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aNewerPolicyOnTheServerIsUnpackedAndClearsTheAgreement() throws Exception {
        ServerScreens.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Agreeing first gives the later hasAgreed check something the update must clear.
            request(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Publishes version 2 of policy.html for this app on the server.
            ServerScreens.admin("/admin/privacy-policy?app=" + activity.getPackageName() + "&page=policy.html&version=2",
                    "<p>Policy 2</p>");

            DataCollectionService service = new PrivacyPolicyManager();
            // The app claims version 1 and the server holds 2, so the check reports version 2 and,
            // as the next lines expect, downloads and unpacks the page.
            assertEquals(2, service.checkUpdate(activity, 1, "huawei_freeProd").blockingFirst().version_code);
            // The preference holds a file URI of the unpacked page, which URI.create and Paths.get
            // turn into a path to read; a missing preference gives null, and URI.create then
            // throws a NullPointerException.
            String local = activity.getSharedPreferences("udc_default_prefers", 0).getString("udc_privacy_policy_local", null);
            assertEquals("<p>Policy 2</p>", new String(Files.readAllBytes(Paths.get(URI.create(local))), StandardCharsets.UTF_8));
            assertFalse(new PrivacyPolicyManager().hasAgreed(activity));
            // With the agreement cleared, asking again shows the dialog again. The daily check
            // below reads its error through ignoreElements().blockingGet(), which on an RxJava 2
            // Completable returns the error instead of throwing, and null if the check completed.
            assertTrue(request(activity).isShowing());
            // At most one check a day.
            assertEquals("No updated:每天仅请求一次", service.checkUpdate(activity, 1, "huawei_freeProd")
                    .ignoreElements().blockingGet().getMessage());
        } finally {
            ServerScreens.stop();
        }
    }

    @Test
    public void refusingTheConsentFinishesTheSplash() {
        // setup() shows the splash's consent dialog; pressing its negative button and idling the
        // looper is expected to finish the splash with no agreement stored.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
        assertFalse(new PrivacyPolicyManager().hasAgreed(splash));
    }

    @Test
    public void dialogsThatCannotBeShownAnswerNo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // subscribeOn moves the subscription, and with it the dialog creation, to a fresh thread.
        // The test expects false as the answer, and the ten-second timeout turns a hang into a
        // TimeoutException instead of blocking the run.
        PrivacyPolicyManager manager = new PrivacyPolicyManager();
        // A thread with no looper cannot show a dialog.
        assertFalse(manager.requestPermissions(activity, true, new ArrayList<>(), false)
                .subscribeOn(Schedulers.newThread()).timeout(10, TimeUnit.SECONDS).blockingFirst());
        // explainPermissions, given an empty map, is held to the same rule.
        assertFalse(manager.explainPermissions(activity, Collections.emptyMap())
                .subscribeOn(Schedulers.newThread()).timeout(10, TimeUnit.SECONDS).blockingFirst());
    }

    @Test
    public void theStoreTellsWhichKeysItHolds() {
        // The activity is only built, not set up, since the store needs it just as a Context.
        KeyValueStore store = new PrivacyPolicyManager().preferences(Robolectric.buildActivity(Activity.class).get());
        store.putString("udc_privacy_policy_version", "2");
        store.putBoolean("udc_user_has_agreed", false);
        assertTrue(store.contains("udc_privacy_policy_version"));
        assertTrue(store.contains("udc_user_has_agreed"));
        // putBoolean with false still counts as held, so contains reports whether a key was
        // written, not its value; a key never written gives false.
        assertFalse(store.contains("udc_privacy_policy_url"));
    }

    private static String opened(Activity activity, String url) {
        // Starts WebViewActivity, builds the activity from the intent it recorded, and returns the
        // last URL its WebView was asked to load, or null when it loaded none.
        WebViewActivity.start(activity, url);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView webView = page.findViewById(R.id.udc_web_view);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void policyLinksOpenInWebViewActivityOnThePolicyHostOrTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataCollectionService links = new PrivacyPolicyManager();
        // Before the server starts, both links are expected to point at the policy host.
        assertTrue(opened(activity, links.getUserAgreementUrl(activity)).startsWith("https://policy-api.example/privacy-policy/"));
        assertTrue(opened(activity, links.getPrivacyPolicyUrl(activity)).startsWith("https://policy-api.example/privacy-policy/"));

        ServerScreens.start();
        try {
            for (String page : new String[] {"user_agreement.html", "privacy_policy.html"}) {
                ServerScreens.admin("/admin/privacy-policy?app=" + activity.getPackageName() + "&page=" + page, "<p>" + page + "</p>");
            }
            // With both pages published, the links are expected to lead to the server, checked by
            // fetching what each WebView loaded.
            String agreement = opened(activity, links.getUserAgreementUrl(activity));
            String policy = opened(activity, links.getPrivacyPolicyUrl(activity));
            assertEquals("<p>user_agreement.html</p>", fetch(agreement));
            assertEquals("<p>privacy_policy.html</p>", fetch(policy));
            // The consent note's links, as its dialog reads them, open the same pages.
            Spanned note = Html.fromHtml(new PrivacyPolicyManager().buildNoteText(activity, new ArrayList<>()));
            URLSpan[] noteLinks = note.getSpans(0, note.length(), URLSpan.class);
            assertEquals(agreement, noteLinks[0].getURL());
            assertEquals(policy, noteLinks[1].getURL());
        } finally {
            ServerScreens.stop();
        }
    }

    private static String fetch(String url) throws Exception {
        // For http, openStream throws on an error status such as 404, so a missing page fails the
        // test; readAllBytes needs Java 9 or later.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
