/*
 * Holds the state shared by every ad: a listener list, an AdAnalytics record of name, type,
 * position and format, a unit id, a source, a loaded flag, a logger and a tracker. Subclasses call
 * the protected onAd* callbacks when the underlying ad reports an event. Each callback writes to
 * the logger and reports an event through the tracker using the analytics fields, and the click,
 * error and load callbacks also notify listeners. setLogger must run before any callback, because
 * the callbacks call the logger without a null check. When a tracker is set, the ad name must
 * already be set, because trackEvent reads it.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.lordavia.ad.analytics.AdAnalytics;
import com.lordavia.ad.analytics.AdAnalytics2;
import com.lordavia.ad.logger.AdLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAd {
    protected List<AdListener> listeners;
    protected AdAnalytics analytics;    // 广告分析数据
    private AdAnalytics2 tracker;
    private String unitId;
    private String adSource;
    private String tag =null;
    private boolean loaded = false;
    private AdLogger logger;

    @Nullable
    public static Activity getActivity(Context context) {
        // Unwraps nested ContextWrapper layers until an Activity is found. It returns null when
        // the chain ends at a non-wrapper context first, for example an application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
    /**
     * 上报广告统计事件
     */
    private void trackEvent(String action){

        // With no tracker, nothing is reported and analytics is never touched. With a tracker,
        // analytics and its ad name must be non-null, since equals is called on the name.
        if (tracker == null){
            return;
        }
        String adName = analytics.getAdName();
        String adType = analytics.getAdType();
        String adPos = analytics.getAdPosition();
        // The ad name "reaper" is reported under the name "yifan"; every other name is reported
        // unchanged.
        if (adName.equals("reaper")){
            adName = "yifan";
        }
        tracker.logEvent(action, new String[]{"adName", adName},
                new String[]{"adType", adType},
                new String[]{"adPosition", adPos});
    }

    public void setAdType(String type){
        // Like the other analytics setters, this creates the record lazily, so name, type,
        // position and format can be set in any order.
        if (analytics == null){
            analytics = new AdAnalytics();
        }
        analytics.setAdType(type);
    }
    public void setAdPosition(String position){
        if (analytics == null){
            analytics = new AdAnalytics();
        }
        analytics.setAdPosition(position);
    }
    public void setAdFormat(String format){
        if (analytics == null){
            analytics = new AdAnalytics();
        }
        analytics.setAdFormat(format);
    }

    protected void setLoaded(boolean loaded){
        this.loaded = loaded;
    }

    public void setLogger(AdLogger logger) {
        this.logger = logger;
    }

    public void clearListeners(){

        if (listeners != null){
            listeners.clear();
        }
    }

    public void addListener(AdListener listener){
        if (listeners == null){
            listeners = new ArrayList<>();
        }
        // Null listeners are dropped here, so the list holds only real entries even though the
        // callbacks still check for null.
        if (listener != null){
            listeners.add(listener);
        }
    }

    public void reset(){
        clearListeners();
    }

    public String getUnitId(){
        return unitId;
    }

    public String getAdSource(){
        return adSource;
    }

    public String getTag(){
        return tag;
    }
    @Nullable
    public String getAdName(){
        return (analytics == null)?null:analytics.getAdName();
    }
    @Nullable
    public String getAdType(){
        return (analytics == null)?null:analytics.getAdType();
    }

    protected AdLogger getLogger(){
        return logger;
    }

    public void setVisible(boolean visible){
        //default no implement
    }

    public boolean isLoaded(){
        return loaded;
    }
    public void detachView(ViewGroup group){
        // Clears the loaded flag, so the next onAdLoaded notifies listeners again.
        setLoaded(false);
    }
    public void onResume(){
    }
    public void onPause(){
    }
    public void setExtra(String extra){
        //default do nothing
    }

    protected void onAdClicked() {
        // Logging and tracking happen before listeners are notified, so an event is recorded even
        // when there are no listeners.
        getLogger().log("AdClicked", "onAdCallbackClicked");
        trackEvent("adClick");
        if (this.listeners != null){
            // An exception thrown by one listener is printed and stops the loop, so the listeners
            // after it are not notified for this event.
            try{
                for(AdListener l :listeners){
                    if (l != null){
                        l.onClicked();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    protected void onAdError(String error) {
        getLogger().log("AdCallback", "onAdCallbackError:" + error);
        trackEvent("adError");
        if (this.listeners != null) {
            try {
                for (AdListener l : listeners) {
                    if (l != null) {
                        l.onError(error);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    protected void onAdLoaded() {
        // The tracker is hit on every load report, but the logger and listeners are reached only
        // on the first one until loaded is reset. For example, two load reports in a row give two
        // adLoaded events but only one onLoaded per listener.
        trackEvent("adLoaded");
        if (!isLoaded()){
            setLoaded(true);
            getLogger().log("AdCallback", "onAdCallbackLoaded");
            if (this.listeners != null){
                try{
                    for(AdListener l :listeners){
                        if (l != null){
                            l.onLoaded();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    protected void onAdRequested() {
        getLogger().log("AdCallback", "onAdCallbackRequest:");
        trackEvent("adReq");
    }

    protected void onAdRewarded() {
        getLogger().log("AdCallback", "onAdCallbackRewarded:");
        trackEvent("adRewarded");
    }

    protected void onAdShown() {
        getLogger().log("AdCallback", "onAdCallbackShow:");
        trackEvent("adShow");
    }


    public void setTracker(AdAnalytics2 tracker){
        this.tracker = tracker;
    }
    public void setUnitId(final String unitId){
        this.unitId = unitId;
    }
    public void setAdSource(final String adSource){
        this.adSource = adSource;
    }

    public void setAdName(String name){
        if (analytics == null){
            analytics = new AdAnalytics();
        }
        analytics.setAdName(name);
    }


}
