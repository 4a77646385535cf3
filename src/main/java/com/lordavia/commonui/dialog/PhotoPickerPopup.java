/*
 * Bottom popup that offers taking a photo, picking from the album, or cancelling. The private
 * constructor keeps the activity, makes the popup focusable and dismissable by an outside touch,
 * and captures the activity window's attributes. It also registers a dismiss listener that
 * restores alpha to 1 and wires the three buttons. showWithDim sets the window alpha to 0.7 and
 * shows the popup at the bottom of the decor view. Every dismissal path undoes that dim, and the
 * listener is told of a choice before the popup closes.
 */
package com.lordavia.commonui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lordavia.commonui.R;

/**
 * 拍照/相册选择 底部弹窗
 */
public class PhotoPickerPopup extends PopupWindow implements View.OnClickListener {

    private PhotoPickerListener listener;
    private Activity activity;
    /**
     * The activity window's own LayoutParams object, changed in place and reapplied to dim and
     * undim the screen.
     */
    private WindowManager.LayoutParams windowParams;

    public PhotoPickerPopup(Activity context, PhotoPickerListener listener) {
        this(View.inflate(context, R.layout.upload_photo, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, context);
        // Assigned after the delegated constructor has run; if it is null, the photo and album
        // buttons only dismiss the popup.
        this.listener = listener;
    }

    public void showWithDim() {
        windowParams.alpha = 0.7f;
        activity.getWindow().setAttributes(windowParams);
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.photograph) {
            if (listener != null) {
                listener.onPhotographSelected();
            }
            dismiss();
        } else if (v.getId() == R.id.album) {
            if (listener != null) {
                listener.onAlbumSelected();
            }
            dismiss();
        } else if (v.getId() == R.id.cancel) {
            dismiss();
        }
    }

    private PhotoPickerPopup(View v, int width, int height, Activity context) {
        super(v, width, height);
        activity = context;
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.windowParams = activity.getWindow().getAttributes();
        // Runs on every dismissal, whether from a button, an outside tap or back, so the activity
        // never stays at 0.7 alpha.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                windowParams.alpha = 1f;
                activity.getWindow().setAttributes(windowParams);
            }
        });
        setBackgroundDrawable(null);
        setAnimationStyle(R.style.anim_bottom_in);
        v.findViewById(R.id.photograph).setOnClickListener(this);
        v.findViewById(R.id.album).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);
    }

    public interface PhotoPickerListener {
        void onPhotographSelected();

        void onAlbumSelected();
    }
}
