/*
 * Opens a URL or local file path in a WebView hosted by a screen of its own, with the address
 * passed in the url extra.
 */
package com.lordavia.userdatacollection.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lordavia.userdatacollection.core.R;

/**
 * Shows a policy page: the user agreement, the privacy policy or a downloaded local copy.
 */
public class WebViewActivity extends Activity {

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class).putExtra("url", url);
        // Starting an activity from a non-Activity context, such as the application, requires
        // FLAG_ACTIVITY_NEW_TASK; an Activity context keeps the caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udc_activity_web_view);
        WebView webView = findViewById(R.id.udc_web_view);
        // A plain WebViewClient keeps links that are followed inside this WebView, not handed off
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
