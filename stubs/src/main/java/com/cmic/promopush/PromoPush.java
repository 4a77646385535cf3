/*
 * Stand-in for the China Mobile PromoPush SDK, no network. rescPreload answers with one
 * placeholder promo for a known position (made of digits), or with an empty list and an error.
 * popup shows a dialog with a solid block that says "Ad": a tap reports onImageClick, its close
 * control onCancel.
 */
package com.cmic.promopush;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmic.tyrz_android_common.utils.IRzLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PromoPush {
    /**
     * The creative: a 1x1 amber PNG.
     */
    private static final String IMAGE = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4f5AdAASKAchmnTrgAAAAAElFTkSuQmCC";
    private static IRzLogger logger;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String appId;

    public interface OnCallBack {
        void onResult(String pushId, List<JSONObject> promos, String error);
    }

    private PromoPush(String appId) {
        this.appId = appId;
    }

    public static PromoPush getInstance(Context context, String appId, String pushId) {
        return new PromoPush(appId);
    }

    public static void setIsDebug(IRzLogger debugLogger) {
        logger = debugLogger;
    }

    private static boolean knows(String position) {
        return position != null && position.matches("\\d+");
    }

    public void rescPreload(String pushId, String adPosition, OnCallBack callBack) {
        handler.post(() -> {
            if (!knows(adPosition)) {
                if (logger != null) logger.e("PromoPush", "unknown position " + adPosition);
                callBack.onResult(pushId, Collections.emptyList(), "unknown position: " + adPosition);
                return;
            }
            List<JSONObject> promos = new ArrayList<>();
            try {
                promos.add(new JSONObject()
                        .put("rzzzid", appId)
                        .put("contactId", adPosition)
                        .put("adUrl", IMAGE)
                        .put("actId", adPosition)
                        .put("goUrl", "data:text/html,<h1>Ad</h1>")
                        .put("creativeType", 1)
                        .put("notifyTitle", "Ad"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callBack.onResult(pushId, promos, null);
        });
    }

    public void popup(Activity activity, String pushId, String adPosition, OnPromoDialogCallBack callBack) {
        Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView close = new TextView(activity);
        close.setText("×");
        close.setTextSize(18);
        close.setGravity(Gravity.END);
        close.setContentDescription("close");
        close.setOnClickListener(v -> {
            dialog.dismiss();
            callBack.onCancel("Ad", "");
        });
        TextView image = new TextView(activity);
        image.setText("Ad");
        image.setTextSize(24);
        image.setGravity(Gravity.CENTER);
        image.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        image.setBackgroundColor(Color.rgb(0xFF, 0xC1, 0x07));
        image.setMinHeight(600);
        image.setOnClickListener(v -> {
            dialog.dismiss();
            callBack.onImageClick(pushId, "Ad", "");
        });
        layout.addView(close);
        layout.addView(image);
        dialog.setContentView(layout);
        dialog.show();
    }
}
