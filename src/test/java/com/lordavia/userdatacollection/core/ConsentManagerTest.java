/*
 * Checks that ConsentManager asks the ConsentCheckerProvider it is given, and how often it shows
 * that checker's dialog. The fake checker and the callback write into one list, so its final order
 * records both the dialogs shown and the answers given.
 */
package com.lordavia.userdatacollection.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lordavia.userdatacollection.core.consent.ConsentCallback;
import com.lordavia.userdatacollection.core.consent.ConsentChecker;
import com.lordavia.userdatacollection.core.consent.ConsentCheckerProvider;
import com.lordavia.userdatacollection.core.consent.ConsentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {

    private final List<String> calls = new ArrayList<>();

    private final ConsentCallback callback = new ConsentCallback() {
        @Override
        public void onSuccess(ConsentInfo consentInfo) {
            calls.add("success");
        }

        @Override
        public void onFail(String message) {
            calls.add("fail");
        }
    };

    @Test
    public void checkerWithoutConsentShowsItsDialogEveryTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array because the anonymous checker may only capture effectively final
        // locals, yet must flip the flag when its dialog succeeds.
        boolean[] given = {false};
        ConsentManager.getInstance().setConsentProvider(new ConsentCheckerProvider() {
            @Override
            public ConsentChecker getChecker() {
                return new ConsentChecker() {
            @Override
            public boolean isConsentGiven() {
                return given[0];
            }

            @Override
            public void showConsentDialog(Activity a, ConsentCallback c) {
                calls.add("dialog");
                given[0] = true;
                // Answers with a null ConsentInfo; the test's callback ignores its argument.
                c.onSuccess(null);
            }

            @Override
            public void showConsentDialogForced(Activity a, ConsentCallback c) {
                calls.add("forced");
            }
                };
            }
        });
        assertFalse(ConsentManager.getInstance().isConsentGiven());
        ConsentManager.getInstance().showConsentDialog(activity, callback);
        assertTrue(ConsentManager.getInstance().isConsentGiven());
        // Consent given: the daily timer shows the dialog once, then not within the day.
        ConsentManager.getInstance().showConsentDialog(activity, callback);
        ConsentManager.getInstance().showConsentDialog(activity, callback);
        // The five entries are two from the first call, two from the second and only "success"
        // from the third. "forced" is absent, so none of these calls used showConsentDialogForced.
        assertEquals(List.of("dialog", "success", "dialog", "success", "success"), calls);
    }
}
