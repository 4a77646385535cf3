package com.huawei.hms.iap.entity;

import android.content.Context;
import android.content.Intent;

/** Stand-in for HMS IAP (billing SDK, not served by a registry):  a store page ready to open. */
public class StartIapActivityResult {
    private final Intent page;

    public StartIapActivityResult(Intent page) {
        this.page = page;
    }

    public void startActivity(Context context) {
        context.startActivity(page);
    }
}
