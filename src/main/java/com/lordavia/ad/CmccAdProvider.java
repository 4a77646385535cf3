/*
 * Gives AdManager the app's list of ad networks and registers a phone number with the CMCC
 * network. onConfigLoaded does nothing here.
 */
package com.lordavia.ad;

import android.app.Activity;

import com.lordavia.ad.base.AdProvider;
import com.lordavia.ad.strategy.AdAppIds;
import com.lordavia.ad.strategy.AdsConfig;
import com.lordavia.ad.ttgromore.TtGromoreAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's ad networks: TT GroMore first (the "*" default), then CMCC.
 */
public class CmccAdProvider implements AdManager.AdsProvider {
    @Override
    public List<AdProvider> getProviders() {
        // Each call returns a new list with new adapter instances.
        List<AdProvider> list = new ArrayList<>();
        list.add(new TtGromoreAdapter());
        list.add(new com.lordavia.adcmcc.CmccAdProvider());
        return list;
    }

    @Override
    public void onConfigLoaded(AdsConfig config) {
    }

    /**
     * Registers the mobile number with CMCC (push id, then TID). It blocks on the network, so
     * callers run it on a worker thread.
     */
    public static void showCmccAd(Activity activity, String mobile) {
        // Nothing happens when no provider named "cmcc" is registered.
        AdProvider cmcc = AdManager.getInstance().getProviderByName("cmcc");
        if (cmcc == null) return;
        AdAppIds ids = cmcc.getAppIds();
        // The app ids come from the CMCC provider's AdAppIds. The channel and the app's label are
        // passed along with them.
        com.lordavia.adcmcc.CmccAdProvider.requestPushId(activity, mobile, ids.getAppId(), ids.getAppKey(),
                AdManager.getInstance().getChannel(), activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
    }
}
