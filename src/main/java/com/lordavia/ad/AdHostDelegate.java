/*
 * Process-wide singleton that forwards each AdHost call to the host last given to setHost, and
 * hands itself out as both the banner host and the control host. With no host set, getFragment
 * returns null, isReady returns false, and the other calls are dropped.
 */
package com.lordavia.ad;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lordavia.ad.base.AdContainer;
import com.lordavia.ad.base.AdFragmentHost;
import com.lordavia.ad.base.AdHost;

public class AdHostDelegate implements AdHost {
    private static AdHostDelegate instance;
    private static final Object lock = new Object();
    private AdHost host;
    
    @NonNull
    public static AdFragmentHost getBannerHost() {
        return getInstance();
    }
    
    @NonNull
    public static AdContainer getControlHost() {
        return getInstance();
    }
    
    /**
     * 获取广告控制器单例
     *
     * @return AdHost
     */
    @NonNull
    public static AdHostDelegate getInstance() {
        // The lock makes concurrent first calls share one instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new AdHostDelegate();
            }
        }
        return instance;
    }
    
    public void setHost(AdHost host) {
        // Replaces the target of all forwarded calls; passing null turns them back into no-ops.
        this.host = host;
    }

    @Nullable
    @Override
    public Fragment getFragment() {
        return host != null ? host.getFragment() : null;
    }
    
    @Override
    public boolean isReady() {
        return host != null && host.isReady();
    }
    
    @Override
    public void setActive(boolean active) {
        if (host != null) host.setActive(active);
    }
    
    @Override
    public void showIn(ViewGroup parent) {
        if (host != null) host.showIn(parent);
    }
    
    @Override
    public void setListener(@NonNull ContainerListener listener) {
        if (host != null) host.setListener(listener);
    }
}
