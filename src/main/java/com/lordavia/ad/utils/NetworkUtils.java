package com.lordavia.ad.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers for checking connectivity before an ad request is made.
 */
public class NetworkUtils {

    /**
     * 检查网络是否可用
     *
     * @param context 任意环境Context
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return hasActiveConnection(connectivity);
    }

    /**
     * To determine whether the current connected network
     * return :判断是否有网络
     * true : have network;
     * false : no network.
     */
    @SuppressLint("MissingPermission")
    public static boolean hasActiveConnection(ConnectivityManager connectivity) {
        // A null manager counts as no network, so a context without the connectivity service
        // yields false instead of throwing.
        if (connectivity == null) return false;
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so this can return true before
        // any traffic can flow.
        if (info != null && info.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


}
