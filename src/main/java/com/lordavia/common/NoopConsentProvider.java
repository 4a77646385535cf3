/*
 * Supplies no consent checker: the constructor ignores its Context, and getChecker returns null on
 * every call.
 */
package com.lordavia.common;

import android.content.Context;

import com.lordavia.userdatacollection.core.consent.ConsentChecker;
import com.lordavia.userdatacollection.core.consent.ConsentCheckerProvider;

/**
 * The app uses no consent management platform: it gives ConsentManager no checker, so consent
 * counts as given and only the start-up privacy dialog asks the user.
 */
public class NoopConsentProvider extends ConsentCheckerProvider {

    public NoopConsentProvider(Context context) {
    }

    @Override
    public ConsentChecker getChecker() {
        return null;
    }
}
