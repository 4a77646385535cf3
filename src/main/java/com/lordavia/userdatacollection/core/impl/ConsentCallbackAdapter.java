/*
 * Bridges the ConsentManager callback back to the accept listener's emitter, so the consent stream
 * ends with true whether that dialog succeeds or fails.
 */
package com.lordavia.userdatacollection.core.impl;

import com.lordavia.userdatacollection.core.consent.ConsentCallback;
import com.lordavia.userdatacollection.core.consent.ConsentInfo;

class ConsentCallbackAdapter implements ConsentCallback {

    final ConsentAcceptListener acceptListener;

    ConsentCallbackAdapter(ConsentAcceptListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    @Override
    public void onSuccess(ConsentInfo consentInfo) {
        acceptListener.emitter.onNext(true);
        acceptListener.emitter.onComplete();
    }

    /**
     * Failure still reports true because the policy itself was already accepted and stored.
     */
    @Override
    public void onFail(String message) {
        acceptListener.emitter.onNext(true);
        acceptListener.emitter.onComplete();
    }
}
