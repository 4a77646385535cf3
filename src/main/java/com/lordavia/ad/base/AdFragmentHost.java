/*
 * Describes an ad host that may supply a Fragment, can show itself inside a given ViewGroup and
 * reports whether it is ready. Destroyable is a separate one-method release contract.
 */
package com.lordavia.ad.base;

import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 *     广告宿主接口：能提供自己的fragment，并能在指定容器中显示。
 */
public interface AdFragmentHost {
    @Nullable
    Fragment getFragment();
    void showIn(ViewGroup parent);
    boolean isReady();
    interface Destroyable {
        void destroy();
    }
}
