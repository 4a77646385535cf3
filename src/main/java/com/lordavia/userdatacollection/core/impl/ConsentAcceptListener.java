/*
 * Handles the accept button of the consent dialog by recording in the shared store that the notice
 * was shown, that the user agreed and that collection is enabled. It then ends the subscriber's
 * stream with true, either directly or after the ConsentManager dialog when the subscriber asks
 * for it.
 */
package com.lordavia.userdatacollection.core.impl;

import android.content.DialogInterface;

import com.lordavia.userdatacollection.core.ConsentManager;
import com.lordavia.userdatacollection.core.KeyValueStore;

import io.reactivex.ObservableEmitter;

/**
 * 确认同意隐私政策
 */
class ConsentAcceptListener implements DialogInterface.OnClickListener {

    final ConsentSubscriber subscriber;

    final ObservableEmitter emitter;

    ConsentAcceptListener(ConsentSubscriber subscriber, ObservableEmitter emitter) {
        this.subscriber = subscriber;
        this.emitter = emitter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 1. 更新本地数据
        KeyValueStore prefs = subscriber.manager.preferences(subscriber.activity);
        prefs.putBoolean("udc_compliance_has_shown", true);
        // 2. 同意隐私政策
        prefs.putBoolean("udc_user_has_agreed", true);
        // 3. 采集设备数据及权限
        prefs.putBoolean("udc_collection_enabled", true);

        // In this branch the emitter stays open until ConsentCallbackAdapter answers.
        if (this.subscriber.useConsentManager) {
            // 4. 使用Consent Manager
            ConsentManager.getInstance().showConsentDialog(this.subscriber.activity, new ConsentCallbackAdapter(this));
        } else {
            emitter.onNext(true);
            emitter.onComplete();
        }
    }
}
