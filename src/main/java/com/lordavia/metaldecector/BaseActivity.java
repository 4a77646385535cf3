/*
 * Routes the resume hook of AdBaseActivity to restartSplash, which is empty here, so a screen that
 * overrides neither shows nothing on return.
 */
package com.lordavia.metaldecector;

import com.lordavia.core.component.AdBaseActivity;

/**
 * The app's screens. When the app comes back from the background, the returning screen shows the
 * resume splash: by default through restartSplash, which a screen overrides (or it overrides
 * showSplashOnResume itself).
 */
public class BaseActivity extends AdBaseActivity {

    @Override
    public void showSplashOnResume() {
        restartSplash();
    }

    public void restartSplash() {
    }
}
