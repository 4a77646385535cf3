/*
 * Shows a URL passed in the launching Intent's "url" extra inside a WebView that has JavaScript
 * and DOM storage on and caching off. If the Intent or the extra is missing or empty, the activity
 * finishes at once. onCreate sets up the WebView, wires the close, back and retry views, then
 * calls loadPage. A WebChromeClient feeds progress into updateProgress. The first time progress
 * reaches 100, the pageLoaded flag makes the activity load the same URL once more. Back presses
 * step through WebView history before the activity closes.
 */
package com.lordavia.adcmcc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

public class AdWebActivity extends FragmentActivity{

    private WebView webView;
    private View retryView;
    private TextView titleView;
    private ProgressBar progressBar;
    private View loadingView;
    private String url;
    /**
     * Set by the first progress-100 callback. It limits the extra loadUrl to a single run, so the
     * second load's own completion does not trigger another.
     */
    private boolean pageLoaded = false;
    private Handler handler = new Handler();

    /**
     * Resets the WebView to its normal scale.
     */
    private Runnable webviewRunnable = new Runnable() {
        @Override
        public void run() {
            webView.setScaleX(1.0f);
            webView.setScaleY(1.0f);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmcc_ad_web);

        titleView = findViewById(R.id.tv_title);
        progressBar = findViewById(R.id.progressBar1);
        loadingView = findViewById(R.id.view_loading);
        retryView = findViewById(R.id.view_retry);

        webView = findViewById(R.id.webView1);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE sends every load to the network, so both retry and the second load at
        // progress 100 fetch fresh content.
        ws.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        ws.setDomStorageEnabled(true);
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setBuiltInZoomControls(false);
        // A wide viewport lays the page out at its declared width, and overview mode zooms it out
        // to fit the screen. Zoom is disabled below, so the user cannot change that scale.
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);   // 适应内容大小
        ws.setSupportZoom(false);
        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress reaches the bar before the reload check, so the bar hides on every 100,
                // including the one that triggers the second load.
                updateProgress(newProgress);
                super.onProgressChanged(view, newProgress);
                // Example: the first load reports 100 while pageLoaded is false, so the flag flips
                // and url loads again. When that load reports 100, the flag is already true and
                // nothing repeats.
                if (newProgress == 100 && !pageLoaded) {
                    pageLoaded = true;
                    webView.loadUrl(url);
                    titleView.setText("移动广告");
                }
            }
        });


        // Drop the JavaScript interfaces the WebView may expose by default.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("accessibility");

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This button only moves within WebView history and does nothing when there is none. The
        // hardware back key in onKeyDown closes the activity in that case instead.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        // Reloads whatever page the WebView currently holds rather than going through loadPage, so
        // the title and retry visibility are left as they are.
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        // A missing Intent, a missing extra and an empty string all end the activity. As a result,
        // loadPage and the reload in onProgressChanged only run with a non-empty url.
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                loadPage();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void loadPage() {
        retryView.setVisibility(View.GONE);
        webView.loadUrl(url);
        titleView.setText( "移动广告");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while there is history. Otherwise the default handling runs, which
        // closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Below 100, the bar is made visible again if an earlier completion hid it, so a reload or
     * link click shows progress anew. loadingView is hidden here and is not shown again by this
     * class.
     */
    private void updateProgress(int progress) {
        if (progress == 100) {
            progressBar.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(progress);
        }
    }
}
