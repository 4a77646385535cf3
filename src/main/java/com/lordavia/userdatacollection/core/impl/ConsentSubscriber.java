package com.lordavia.userdatacollection.core.impl;

import android.app.Activity;

import com.lordavia.userdatacollection.core.KeyValueStore;
import com.lordavia.userdatacollection.core.R;
import com.lordavia.userdatacollection.core.widget.ConsentDialogBuilder;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.List;

/**
 * Emits exactly one Boolean per subscription, once a button is pressed, the stored answer is reused
 * or the dialog cannot be shown (false).
 */
class ConsentSubscriber implements ObservableOnSubscribe<Boolean> {

    final PrivacyPolicyManager manager;

    final Activity activity;

    final boolean requireAgreed;

    final List permissions;

    final boolean useConsentManager;

    ConsentSubscriber(PrivacyPolicyManager manager, Activity activity, boolean requireAgreed, List permissions, boolean useConsentManager) {
        this.manager = manager;
        this.activity = activity;
        this.requireAgreed = requireAgreed;
        this.permissions = permissions;
        this.useConsentManager = useConsentManager;
    }

    @Override
    public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
        KeyValueStore prefs = manager.preferences(activity);
        boolean hasAgreed = prefs.getBoolean("udc_user_has_agreed", false);
        // 1.判断是否已显示隐私政策提示
        if (prefs.contains("udc_compliance_has_shown") && (hasAgreed || !requireAgreed)) {
            emitter.onNext(hasAgreed);
            emitter.onComplete();
            return;
        }
        // 2.显示同意的窗口
        String noteText = manager.buildNoteText(activity, permissions);
        try {
            // The dialog cannot be cancelled, so only the two buttons complete the emitter; a dialog
            // that cannot be shown gets false.
            new ConsentDialogBuilder(activity)
                    .setCancelable(false)
                    .setMessage(noteText)
                    .setNegativeButton(R.string.udc_label_cancel, new ConsentDeclineListener(this, emitter))
                    .setPositiveButton(R.string.udc_label_confirm, new ConsentAcceptListener(this, emitter))
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onNext(false);
            emitter.onComplete();
        }

    }
}
