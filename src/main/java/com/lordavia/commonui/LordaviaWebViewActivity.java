/*
 * start packs the url and title into an Intent, and onCreate reads them back, sets the title and
 * back button and loads the page. Back first walks the WebView history and closes the screen only
 * when no earlier page is left.
 */
package com.lordavia.commonui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Web page with a title bar, used for the VIP page's agreement links. A null url leaves the page
 * blank.
 */
public class LordaviaWebViewActivity extends CommonBaseActivity {
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private WebView webView;

    public static void start(Context ctx, String url, String title) {
        Intent intent = new Intent(ctx, LordaviaWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        if (!(ctx instanceof android.app.Activity)) {
            // Starting an activity from a non-Activity context requires this flag, or
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lordavia_web);
        ((TextView) findViewById(R.id.web_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        // Routed through onBackPressed, so the on-screen button also steps back through page
        // history.
        findViewById(R.id.web_back).setOnClickListener(v -> onBackPressed());
        webView = findViewById(R.id.web_view);
        // With a default WebViewClient, tapped links load inside this WebView instead of leaving
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
