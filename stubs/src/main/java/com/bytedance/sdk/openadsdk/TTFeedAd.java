/*
 * Stand-in for a Pangle/GroMore feed ad: render makes the "Ad" block and reports success; it
 * reports shown when on screen, clicked on a tap, and the close control reports the dislike.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

public class TTFeedAd implements TTNativeAd {
    private final Context context;
    private final MediationNativeManager manager = new MediationNativeManager();
    private ExpressRenderListener listener;
    private TTAdDislike.DislikeInteractionCallback dislike;
    private View view;

    TTFeedAd(Context context) {
        this.context = context;
    }

    public void setExpressRenderListener(ExpressRenderListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is ignored here: the close control calls onSelected directly and shows no
     * dislike dialog.
     */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        this.dislike = callback;
    }

    public void render() {
        View rendered = getAdView();
        AdPlaceholder.post(() -> {
            if (listener != null) listener.onRenderSuccess(rendered, -1, -1, true);
        });
    }

    public View getAdView() {
        if (view == null) {
            view = AdPlaceholder.view(context,
                    () -> {
                        if (listener instanceof MediationExpressRenderListener)
                            ((MediationExpressRenderListener) listener).onAdShow();
                    },
                    () -> {
                        if (listener instanceof MediationExpressRenderListener)
                            ((MediationExpressRenderListener) listener).onAdClick();
                    },
                    () -> {
                        if (dislike != null) dislike.onSelected(0, "close", false);
                    });
        }
        return view;
    }

    public MediationNativeManager getMediationManager() {
        return manager;
    }

    public void destroy() {
        listener = null;
        dislike = null;
    }
}
