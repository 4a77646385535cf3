/*
 * Initializes the Mimo SDK when constructed, switching SDK debug output on first if asked. It also
 * holds the static preload flag that the other services here check before starting loads.
 */
package com.lordavia.ad.service.xiaomi;

import android.app.Application;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.lordavia.ad.core.IAdService;

public class AdService implements IAdService {

    public AdService(Application application, String appId, Boolean debug) {
        if (debug) {
            // enable SDK debug mode
            MimoSdk.setDebugOn();
        }
        MimoSdk.init(application, appId, "fake_app_key", "fake_app_token");
    }


    /**
     * Static, so setPrestrain on any instance changes the flag for every service in the process.
     */
    public static boolean IsPrestrain = false;

    public boolean isPrestrain() {
        return IsPrestrain;
    }

    public void setPrestrain(boolean prestrain) {
        IsPrestrain = prestrain;
    }
}
