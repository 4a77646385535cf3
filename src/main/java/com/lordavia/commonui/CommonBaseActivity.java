/*
 * Adds to AdBaseActivity a title setter that does nothing when the layout lacks toolbar_title, a
 * string lookup, a check for closed activities and a destroyed flag. Subclasses such as
 * LoginActivity and LordaviaWebViewActivity inherit these and must call super.onDestroy to keep
 * the flag correct.
 */
package com.lordavia.commonui;

import android.app.Activity;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.lordavia.core.component.AdBaseActivity;

/**
 * Base of the account, VIP and feedback screens: the title of the layout's toolbar, the destroyed
 * flag, and AdBaseActivity's permission requests.
 */
public class CommonBaseActivity extends AdBaseActivity {
    /** Set in onDestroy; read by handlers that may run after the screen has gone. */
    protected boolean destroyed = false;

    /** Sets the text of the layout's toolbar_title view. */
    protected void setToolbarTitle(@StringRes int title) {
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public String getStringRes(@StringRes int id) {
        return getString(id);
    }

    /** true when the activity is null, finishing or destroyed. */
    public boolean isActivityClosed(Activity activity) {
        // Tests the activity passed in, not necessarily this one.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so callbacks fired during teardown already see true.
        destroyed = true;
        super.onDestroy();
    }
}
