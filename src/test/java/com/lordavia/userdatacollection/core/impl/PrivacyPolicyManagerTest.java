package com.lordavia.userdatacollection.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrivacyPolicyManagerTest {

    private final List<Boolean> answers = new ArrayList<>();

    private AlertDialog request(Activity activity) {
        new PrivacyPolicyManager().requestPermissions(activity, true, new ArrayList<>(), false)
                .subscribe(answers::add);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void agreeingStoresTheAnswerAndLaterRequestsSkipTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = request(activity);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true), answers);
        assertTrue(new PrivacyPolicyManager().hasAgreed(activity));

        assertSame(dialog, request(activity));
        assertEquals(List.of(true, true), answers);
    }

    @Test
    public void refusingAnswersFalseAndAsksAgainNextTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        request(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(false), answers);
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(first, request(activity));
    }
}
