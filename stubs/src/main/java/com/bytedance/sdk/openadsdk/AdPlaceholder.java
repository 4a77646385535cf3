/*
 * Stand-in for the Pangle/GroMore SDK (com.bytedance.sdk.openadsdk), no network: this helper is
 * the stand-in's own ad server and creative. Code ids made of digits are known; any other id gets
 * the load's error callback. A delivered ad is a solid block that says "Ad".
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdPlaceholder {
    public static final int ERROR_UNKNOWN_CODE_ID = 40006;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdPlaceholder() {
    }

    public static boolean knows(String codeId) {
        return codeId != null && codeId.matches("\\d+");
    }

    public static String unknown(String codeId) {
        return "unknown code id: " + codeId;
    }

    /**
     * Callbacks reach the app on the main thread after the call returns, as the SDK's do.
     */
    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        MAIN.postDelayed(r, delayMillis);
    }

    /**
     * The creative: a tap runs onClick, the "×" in the corner runs onClose, and onShow runs when
     * the block is first on screen.
     */
    public static FrameLayout view(Context context, Runnable onShow, Runnable onClick, Runnable onClose) {
        FrameLayout frame = new FrameLayout(context);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextSize(20);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        label.setBackgroundColor(Color.rgb(0xFF, 0xC1, 0x07));
        label.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        label.setOnClickListener(v -> onClick.run());
        frame.addView(label, new FrameLayout.LayoutParams(-1, -1));
        TextView close = new TextView(context);
        close.setText("×");
        close.setTextSize(18);
        close.setPadding(24, 8, 24, 8);
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.rgb(0x42, 0x42, 0x42));
        close.setContentDescription("close");
        close.setOnClickListener(v -> onClose.run());
        frame.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        frame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean shown;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (!shown) {
                    shown = true;
                    post(onShow);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return frame;
    }

    /**
     * A full-screen ad over the activity; closing it dismisses the dialog first.
     */
    public static Dialog fullScreen(Activity activity, Runnable onShow, Runnable onClick, Runnable onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setContentView(view(activity, onShow, onClick, () -> {
            dialog.dismiss();
            onClose.run();
        }));
        dialog.show();
        return dialog;
    }
}
