/*
 * Shows a help screen with a back-arrow toolbar, a frame-animated tutorial image and, for non-VIP
 * accounts, a banner ad from the "main_banner" strategy. onCreate sets the layout, toolbar and
 * animation, then updates the banner; showSplashOnResume opens SplashActivity with the
 * MVT_ACTION_RESUME_SPLASH_SHOW action.
 */
package com.lordavia.metaldecector;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.metaldecector.net.ApiManager;
import com.lordavia.metaldetector.cn.R;

/**
 * 教程页面
 */
public class HelpActivity extends BaseActivity {
    private Toolbar toolbar;
    private ImageView tutorialImage;
    private AnimationDrawable animationDrawable;



    private void updateBannerAd() {
        // VIP accounts leave the ads container as the layout defines it. For other accounts, it is
        // shown only when a main_banner strategy exists and allows showing, and hidden otherwise.
        if (ApiManager.getAccount().isVip()) {
            return;
        }
        ViewGroup container = findViewById(R.id.ads);
        AdStrategy strategy = AdManager.getInstance().getStrategy("main_banner");
        if (strategy != null && strategy.isShow()) {
            container.setVisibility(View.VISIBLE);
            com.lordavia.ad.AdController controller = AdFactory.create(strategy);
            controller.showIn(container);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSplashOnResume() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        toolbar = findViewById(R.id.toolbar_help);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tutorialImage = findViewById(R.id.img_tutorial);
        // The cast requires img_tutorial's background to be an AnimationDrawable. The toggle
        // starts the animation when it is idle and stops it if it is already running.
        animationDrawable = (AnimationDrawable) tutorialImage.getBackground();
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        } else {
            animationDrawable.start();
        }

        updateBannerAd();
    }
}
