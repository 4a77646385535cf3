/*
 * Checks two behaviours of AdBaseActivity under Robolectric. A subclass's showSplashOnResume must
 * run once when the activity comes back after being stopped, and permission requests must report
 * granted and denied lists to whichever callback method a PermissionCallback overrides. The
 * permission tests supply the system's answer by calling onRequestPermissionsResult directly with
 * the request code that was asked for.
 */
package com.lordavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;


import com.lordavia.core.component.AdBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdBaseActivityTest {

    public static class ResumeActivity extends AdBaseActivity {
        /**
         * Counts calls to showSplashOnResume so the test can see how often the base class asks for
         * a splash.
         */
        int splashes;

        @Override
        public void showSplashOnResume() {
            splashes++;
        }
    }

    @Test
    public void returningFromTheBackgroundShowsTheResumeSplashOnce() {
        // setup() runs create, start and resume; the first showing is no return from the
        // background, so the count stays 0.
        ActivityController<ResumeActivity> controller = Robolectric.buildActivity(ResumeActivity.class).setup();
        assertEquals(0, controller.get().splashes);
        // Stopping and starting again is the trip to the background that must bring exactly one
        // splash.
        controller.pause().stop();
        controller.start().resume();
        assertEquals(1, controller.get().splashes);
        // A configuration change is no trip to the background.
        controller.configurationChange();
        assertEquals(1, controller.get().splashes);
    }

    @Test
    public void permissionResultReachesEitherCallbackForm() {
        AdBaseActivity activity = Robolectric.buildActivity(AdBaseActivity.class).setup().get();
        List<String> results = new ArrayList<>();
        // Code 1060 with an empty description for the camera; this callback overrides
        // onPermissionResult.
        activity.requestPermissions(1060, Collections.singletonMap(Manifest.permission.CAMERA, ""), new AdBaseActivity.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode, List<String> granted, List<String> denied, boolean noPrompt) {
                results.add(requestCode + " granted " + granted + " denied " + denied);
            }
        });
        // Nothing is reported until the system answers.
        assertTrue(results.isEmpty());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is recorded on the application's shadow first, then the answer is delivered
        // under code 1060, which fills the first entry.
        activity.onRequestPermissionsResult(1060, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Already granted: the other form is answered at once.
        activity.requestPermissionsWithDesc(0, Collections.singletonMap(Manifest.permission.CAMERA, "photo"), new AdBaseActivity.PermissionCallback() {
            @Override
            public void onResult(int requestCode, List<String> granted, List<String> denied, boolean noPrompt) {
                results.add(requestCode + " granted " + granted + " denied " + denied);
            }
        }, false);
        // The 1060 answer comes first, then the code 0 request that overrides onResult, and both
        // received the camera as granted with an empty denied list.
        assertEquals("[1060 granted [android.permission.CAMERA] denied [], 0 granted [android.permission.CAMERA] denied []]", results.toString());
    }

    @Test
    public void deniedPermissionIsReported() {
        AdBaseActivity activity = Robolectric.buildActivity(AdBaseActivity.class).setup().get();
        List<String> denied = new ArrayList<>();
        activity.checkPermissions(7, Collections.singletonMap(Manifest.permission.ACCESS_FINE_LOCATION, ""), new AdBaseActivity.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode, List<String> granted, List<String> refused, boolean noPrompt) {
                denied.addAll(refused);
            }
        });
        // A denied answer under the same code 7 puts the location permission in the refused list.
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), denied);
    }
}
