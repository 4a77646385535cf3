/*
 * init only sets a static flag, and its context is unused. createDramaFragment gives null before
 * init and a text-only fragment after.
 */
package com.bytedance.sdk.djx;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the short-drama SDK (not available): init starts it, and once started it gives a
 * plain fragment in place of the drama feed.
 */
public class DJXSdk {
    private static boolean started;

    public static void init(Context context) {
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }

    public static Fragment createDramaFragment() {
        return started ? new DramaFragment() : null;
    }

    public static class DramaFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(inflater.getContext());
            view.setGravity(Gravity.CENTER);
            view.setText("短剧");
            return view;
        }
    }
}
