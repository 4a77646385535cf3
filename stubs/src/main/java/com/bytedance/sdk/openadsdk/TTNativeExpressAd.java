/*
 * Stand-in for a Pangle express (banner) ad: render makes the "Ad" block; it reports shown when
 * on screen, clicked on a tap, and the close control reports the dislike.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class TTNativeExpressAd {
    private final Context context;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislike;
    private View view;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    TTNativeExpressAd(Context context) {
        this.context = context;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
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
        View rendered = getExpressAdView();
        AdPlaceholder.post(() -> {
            if (listener != null) listener.onRenderSuccess(rendered, -1, -1);
        });
    }

    public View getExpressAdView() {
        if (view == null) {
            view = AdPlaceholder.view(context,
                    () -> {
                        if (listener != null) listener.onAdShow(view, 1);
                    },
                    () -> {
                        if (listener != null) listener.onAdClicked(view, 1);
                    },
                    () -> {
                        if (dislike != null) dislike.onSelected(0, "close", false);
                    });
        }
        return view;
    }

    public void destroy() {
        listener = null;
        dislike = null;
    }
}
