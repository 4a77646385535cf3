/*
 * Wraps one PromoPush instance per loader. load preloads promotions for a position, parses each
 * returned JSON object into a Promos entry and reports success or failure to the Listener. After
 * that, bindView renders the first entry into a banner layout, and show opens the SDK popup; both
 * report show, click and close through the Listener. The banner path also sends expose, click and
 * exit events to TYRZDataAgent, using a map built from the first entry. Every read of promos uses
 * index 0, so bindView, buildParams and show's click handler require a successful load first.
 */
package com.lordavia.adcmcc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cmic.data.sdk.log.TYRZDataAgent;
import com.cmic.promopush.OnPromoDialogCallBack;
import com.cmic.promopush.PromoPush;
import com.cmic.tyrz_android_common.utils.IRzLogger;
import com.google.gson.Gson;
import com.lordavia.adcmcc.entity.Promos;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CmccPromoLoader {
    PromoPush promoPush;
    /**
     * load only appends to this list, so after a second load, index 0 still holds the first entry.
     */
    List<Promos> promos = new ArrayList<>();
    private Activity activity;
    private String adPosition;
    private final Listener listener;
    private String pushId;
    private WeakReference<Activity> activityRef;

    public CmccPromoLoader(String appId,
                           Activity activity,
                           String adPosition,
                           String appSecret,
                           Listener listener,
                           AdType adType) {
        this.listener = listener;
        this.activity = activity;
        this.adPosition = adPosition;


        // A null result becomes an empty string. The resulting pushId goes to getInstance here and
        // to the later preload and popup calls.
        if (CmccAdProvider.getPushId(activity)==null){
            this.pushId="";
        }else {
            this.pushId = CmccAdProvider.getPushId(activity);
        }
        this.promoPush = PromoPush.getInstance(activity, appId, pushId);


        // Installs, through a static call, a logger that discards every message.
        PromoPush.setIsDebug(new IRzLogger() {
            @Override
            public void d(String tag, String msg) {
            }

            @Override
            public void e(String tag, String msg) {
            }

            @Override
            public void e(String tag, Throwable th) {
            }
        });
    }

    /**
     * One map reused by every event: each send clears and refills it, then adds a single flag key
     * (expose, click or exit).
     */
    HashMap<String, String> params =new HashMap<>();

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void buildParams(){
        params.clear();
        params.put("rzzzid",promos.get(0).getRzzzid() );
        params.put("contactId",promos.get(0).getContactId() );
        params.put("adUrl",promos.get(0).getAdUrl() );
        params.put("actId",promos.get(0).getActId() );
        params.put("goUrl",promos.get(0).getGoUrl() );
        params.put("contactType",String.valueOf(promos.get(0).getCreativeType()) );
    }

    protected void load(Activity activity) {
        activityRef = new WeakReference<>(activity);
        promoPush.rescPreload(pushId,adPosition, new PromoPush.OnCallBack() {
            @Override
            public void onResult(String pushId, List<JSONObject>list , String  error) {
                // An empty list reports failure with a fixed message. A non-empty list is fully
                // parsed before onLoaded is called once.
                if (list.size()!=0){
                    for (int i = 0 ; i<list.size() ; i++){
                        Gson gson =new Gson();
                        // Each JSONObject is turned back into text and read by Gson into Promos,
                        // so the JSON keys must match Promos' field names.
                        Promos promo = gson.fromJson(String.valueOf(list.get(i)), Promos.class);
                        promos.add(promo);
                    }
                    if (listener != null) {
                        listener.onLoaded();
                    }
                }else {
                    listener.onFailed("CmccAdLoader:没有请求到广告资源");

                }
            }
        });
    }

    public void bindView(View view) {
        // Returns without effect when the activity from load is gone, so no expose event is sent
        // either.
        Activity activity = activityRef.get();
        if (activity == null || activity.isDestroyed()) return;
        buildParams();
        ImageView adImage = view.findViewById(R.id.ad_image);
        TextView adButton = view.findViewById(R.id.ad_button);
        TextView adTitle = view.findViewById(R.id.ad_textview);
        ImageView ivClose = view.findViewById(R.id.iv_close);

        // Exposure is reported when the view is bound, before the image has finished loading.
        params.put("expose", "1");
        TYRZDataAgent.onEvent("banner", params);

        imageRef = new WeakReference<>(adImage);

        // The listener gets the target URL first. A freshly built map then gets the click flag, so
        // the earlier expose flag is not carried over.
        adButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(promos.get(0).getGoUrl());
                }
                buildParams();
                params.put("click", "1");
                TYRZDataAgent.onEvent("banner", params);
            }
        });

        adTitle.setText(promos.get(0).getNotifyTitle());


        Glide.with(activityRef.get())
                .load(promos.get(0).getAdUrl())
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        if (CmccPromoLoader.this.listener != null) {
                            CmccPromoLoader.this.listener.onFailed("Glide load image error");
                        }
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // Animated drawables such as GIFs play only after start is called.
                        if (resource instanceof Animatable) {
                            ((Animatable) resource).start();
                        }
                        ImageView image = imageRef.get();
                        if (image != null) {
                            image.setImageDrawable(resource);
                        }
                        if (CmccPromoLoader.this.listener != null) {
                            CmccPromoLoader.this.listener.onShow();
                        }
                    }
                });

        ivClose.setOnClickListener(this::onCloseClicked);

    }

    /**
     * Held weakly so a pending Glide load does not keep the banner's image view alive.
     */
    private WeakReference<ImageView> imageRef;

    private void onCloseClicked(View view) {
        if (listener != null) {
            listener.onAdClose();
        }
        // buildParams clears the map first, so only the exit flag goes with this event.
        buildParams();
        params.put("exit", "1");
        TYRZDataAgent.onEvent("banner", params);
    }

    public interface Listener {
        void onLoaded();

        void onClick(String clickUrl);

        void onFailed(String error);

        void onShow();

        void onAdClose();
    }

    /**
     * Callers in this package pass BANNER with bindView and INTERSTITIAL with show.
     */
    public enum AdType {
        FLOAT,
        BANNER,
        SPLASH,
        INTERSTITIAL
    }

    //显示弹窗
    public void show() {
        // onShow fires before the popup is requested, so exposure is reported whatever the SDK
        // then does.
        if (listener != null) {
            listener.onShow();
        }
        // Unlike the banner path, popup events are not sent to TYRZDataAgent.
        promoPush.popup(activity, pushId, adPosition, new OnPromoDialogCallBack() {
            @Override
            public void onCancel(String title, String content) {
                if (listener != null) {
                    listener.onAdClose();
                }
            }

            @Override
            public void onImageClick(String pushId, String title, String content) {
                // The click opens AdWebActivity with the first promotion's goUrl, then notifies
                // the listener with the same URL.
                Intent intent = new Intent(activity, AdWebActivity.class);
                intent.putExtra("url",promos.get(0).getGoUrl());
                activity.startActivity(intent);
                if (listener != null) {
                    listener.onClick(promos.get(0).getGoUrl());
                }
            }
        });
    }
}
