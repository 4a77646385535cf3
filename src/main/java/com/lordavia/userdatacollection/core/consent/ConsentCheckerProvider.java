/*
 * Supplies the checker that ConsentManager installs, and it may return null.
 */
package com.lordavia.userdatacollection.core.consent;

import androidx.annotation.Nullable;

public abstract class ConsentCheckerProvider {

    public abstract
    @Nullable
    ConsentChecker getChecker();
}
