/*
 * Provides the WeChat callback entry activity by reusing WXBaseEntryActivity unchanged; onCreate
 * only calls the superclass.
 */
package com.lordavia.metaldetector.cn.wxapi;

import android.os.Bundle;

import com.lordavia.opensdk.wechat.WXBaseEntryActivity;

public class WXEntryActivity extends WXBaseEntryActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
