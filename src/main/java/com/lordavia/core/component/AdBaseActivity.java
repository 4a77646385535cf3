/*
 * Requests runtime permissions in batches keyed by request code. requestPermissionsWithDesc asks
 * only for the ungranted ones and parks the callback and the permission map under that code.
 * onRequestPermissionsResult takes both back out and reports every permission of the map as
 * granted or denied. Reusing a code before its result arrives replaces the earlier callback.
 * showSplashOnResume is an empty hook for subclasses.
 */
package com.lordavia.core.component;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base activity of the ad-supported apps: runtime permission requests with a callback, and the
 * hook that the application calls when the app returns from the background.
 */
public class AdBaseActivity extends AppCompatActivity {

    /**
     * The result of a permission request. Implement either method: onResult hands on to
     * onPermissionResult.
     */
    public interface PermissionCallback {
        default void onPermissionResult(int requestCode, List<String> granted, List<String> denied, boolean hasDeniedNoPrompt) {
        }

        default void onResult(int requestCode, List<String> granted, List<String> denied, boolean hasDeniedNoPrompt) {
            onPermissionResult(requestCode, granted, denied, hasDeniedNoPrompt);
        }
    }

    /**
     * The callback and the permission map are stored and removed together under one request code.
     */
    private final Map<Integer, PermissionCallback> pendingCallbacks = new HashMap<>();
    private final Map<Integer, Map<String, String>> pendingPermissions = new HashMap<>();

    /**
     * Called by AdBaseApplication when the app comes back from the background with this activity.
     */
    public void showSplashOnResume() {
    }

    public void requestPermissions(int requestCode, Map<String, String> permissions, PermissionCallback callback) {
        requestPermissionsWithDesc(requestCode, permissions, callback, false);
    }

    public void checkPermissions(int requestCode, Map<String, String> permissions, PermissionCallback callback) {
        // Behaves exactly like requestPermissions.
        requestPermissionsWithDesc(requestCode, permissions, callback, false);
    }

    /**
     * Asks for the map's permissions (its values describe why) that are not granted yet, then
     * reports the granted and denied ones. With all granted, the callback runs at once.
     */
    public void requestPermissionsWithDesc(int requestCode, Map<String, String> desc, PermissionCallback callback, boolean showDesc) {
        List<String> missing = new ArrayList<>();
        for (String permission : desc.keySet()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // All granted: granted is a copy of the map's keys, denied is the empty list, and no
            // system dialog is shown.
            callback.onResult(requestCode, new ArrayList<>(desc.keySet()), missing, false);
            return;
        }
        pendingCallbacks.put(requestCode, callback);
        pendingPermissions.put(requestCode, desc);
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Because both entries are removed, a repeated or unknown result finds no callback and is
        // ignored. When a callback exists, its map was stored with it, so desc is not null.
        PermissionCallback callback = pendingCallbacks.remove(requestCode);
        Map<String, String> desc = pendingPermissions.remove(requestCode);
        if (callback == null) return;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean deniedNoPrompt = false;
        // Every permission of the original map is checked again, not only the ones asked for, so
        // permissions granted earlier also land in granted.
        for (String permission : desc.keySet()) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
                // After a denial, having no rationale to show means the system will not prompt
                // again (the don't-ask-again case); one such permission sets the flag.
                deniedNoPrompt |= !ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            }
        }
        callback.onResult(requestCode, granted, denied, deniedNoPrompt);
    }
}
