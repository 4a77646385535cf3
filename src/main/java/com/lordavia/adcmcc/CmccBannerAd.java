/*
 * Renders a banner into a host container. detachView starts a CmccPromoLoader load, and on success
 * inflates the banner layout into the container and lets the loader fill it. Loader callbacks
 * become the base PlainAd calls for requested, loaded, shown, clicked and error. Clicks open
 * AdWebActivity, and the close control hides the whole container. The activity and container are
 * held through weak references inside the load callback.
 */
package com.lordavia.adcmcc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

import com.lordavia.ad.base.ContextUtils;
import com.lordavia.ad.base.PlainAd;

import java.lang.ref.WeakReference;

public class CmccBannerAd extends PlainAd {

    private WeakReference<Activity> activityRef;
    private WeakReference<ViewGroup> containerRef;
    /**
     * Makes only the first onShow reveal the close button; onAdShown is still reported on every
     * onShow.
     */
    private boolean exposed = false;
    private ImageView closeButton;

    private CmccPromoLoader adLoader;

    public CmccBannerAd(Context context, String unitId) {
        super(context, unitId);
        setAdName("cmcc");
    }

    @Override
    public void reset() {
        super.reset();
        // Removing the listener first drops the button's hold on the loader's close handler before
        // the field is released.
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
            closeButton = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void detachView(ViewGroup container) {
        Activity activity = ContextUtils.getActivity(container.getContext());
        // If the container has no Activity behind it, no load starts and no request is reported.
        if (activity == null) return;
        activityRef = new WeakReference<>(activity);
        containerRef = new WeakReference<>(container);
        adLoader = new CmccPromoLoader(getUnitId(), activity, placementId, getAdSource(), new CmccPromoLoader.Listener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void onLoaded() {
                CmccBannerAd.this.onAdLoaded();
                // Read again through the weak references because the result may arrive after the
                // screen is gone. In that case onAdLoaded has already been reported, but nothing
                // is drawn.
                Activity activity = activityRef.get();
                if (activity == null || activity.isDestroyed()) return;
                ViewGroup bannerContainer = containerRef.get();
                if (bannerContainer == null) return;
                bannerContainer.removeAllViews();

                View view = LayoutInflater.from(activity).inflate(R.layout.layout_cmcc_banner, null);

                closeButton = view.findViewById(R.id.iv_close);

                // Copies the container's current width, which is 0 if the container has not been
                // laid out yet.
                view.setMinimumWidth(bannerContainer.getWidth());
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                bannerContainer.addView(view);

                // bindView fills the image, title and click handlers, and calls onShow once the
                // image has loaded.
                adLoader.bindView(view);
            }

            @Override
            public void onFailed(String message) {
                onAdError(message);
            }

            @Override
            public void onShow() {
                if (!exposed) {
                    exposed = true;
                    if (closeButton != null) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }
                onAdShown();
            }

            @Override
            public void onAdClose() {
                // Hides the container captured as the detachView parameter, not the weakly held
                // copy.
                container.setVisibility(View.GONE);
            }

            @Override
            public void onClick(String url) {
                onAdClicked();
                // Uses the activity captured when detachView ran, not the one in activityRef.
                Intent intent = new Intent(activity, AdWebActivity.class);
                intent.putExtra("url",url);
                activity.startActivity(intent);
            }
        }, CmccPromoLoader.AdType.BANNER);
        adLoader.load(activity);
        onAdRequested();
    }

}
