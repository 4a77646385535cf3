/*
 * Handles the decline button: it marks the notice as shown, stores agreement and collection as
 * false, and ends the stream with false. Because the shown flag is now set, a later request that
 * does not require agreement returns the stored false without showing the dialog again.
 */
package com.lordavia.userdatacollection.core.impl;

import android.content.DialogInterface;

import com.lordavia.userdatacollection.core.KeyValueStore;

import io.reactivex.ObservableEmitter;

/**
 * 拒绝隐私政策
 */
class ConsentDeclineListener implements DialogInterface.OnClickListener {

    final ConsentSubscriber subscriber;

    final ObservableEmitter emitter;

    ConsentDeclineListener(ConsentSubscriber subscriber, ObservableEmitter emitter) {
        this.subscriber = subscriber;
        this.emitter = emitter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 1. 更新本地数据
        KeyValueStore prefs = subscriber.manager.preferences(subscriber.activity);
        prefs.putBoolean("udc_compliance_has_shown", true);
        // 2. 拒绝隐私政策
        prefs.putBoolean("udc_user_has_agreed", false);
        // 3. 关闭设备数据采集
        prefs.putBoolean("udc_collection_enabled", false);

        emitter.onNext(false);
        emitter.onComplete();
    }
}
