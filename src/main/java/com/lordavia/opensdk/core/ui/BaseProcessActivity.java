/*
 * Base for the activities that host an SDK round trip, giving them one shared translucent layout
 * and no enter or exit animation.
 */
package com.lordavia.opensdk.core.ui;

import android.app.Activity;
import android.os.Bundle;

import com.lordavia.opensdk.core.R;

/**
 * The invisible host of an SDK round trip (sign-in or payment): a translucent screen with a
 * spinner that opens and closes without animation. Subclasses start the SDK and finish on its
 * answer.
 */
public class BaseProcessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 for both animations suppresses the entry transition of this screen.
        overridePendingTransition(0, 0);
        setContentView(R.layout.sdk_process);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish(), so it replaces the exit transition that finish would
        // otherwise run.
        overridePendingTransition(0, 0);
    }
}
