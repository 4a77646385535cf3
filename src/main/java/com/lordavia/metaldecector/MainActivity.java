/*
 * Hosts the app's tabbed home screen, swapping four fragments (MainFragment, CompassFragment, the
 * short-play fragment and SettingFragment) inside container R.id.tb. onCreate builds the tab bar,
 * adds MainFragment, registers configReceiver, loads the banner and may show an interstitial.
 * onClick switches tabs in one transaction: hide every known fragment, then show the chosen one
 * (found by tag) or add it, and stop the compass sensor or detection of tabs left behind.
 * configReceiver re-applies banner visibility whenever a config update is broadcast, and the
 * static relaunchRequested and fromVlionSplash flags are shared with other classes.
 */
package com.lordavia.metaldecector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lordavia.ad.AdController;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdHostDelegate;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.CmccAdProvider;
import com.lordavia.ad.base.AdProvider;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.commonapi.util.EventBus;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.commonui.view.BottomExitDialogFragment;
import com.lordavia.common.PayManager;
import com.lordavia.core.helper.CoreHelper;
import com.lordavia.metaldecector.constant.AppConstants;
import com.lordavia.metaldecector.net.ApiManager;
import com.lordavia.metaldetector.cn.R;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Reused by every tab click, which begins a fresh transaction and overwrites both fields.
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * Tab fragment fields stay null until their tab is first opened; hideAllFragments skips null
     * ones.
     */
    private MainFragment mainFragment;
    private CompassFragment compassFragment;
    private LinearLayout homeLayout;
    private LinearLayout compassLayout;
    private LinearLayout settingLayout;
    private SettingFragment settingFragment;
    private ViewGroup adContainer;
    private ConstraintLayout adVideoLayout;

    /**
     * Typed as plain Fragment because it comes from the banner host's getFragment().
     */
    private Fragment shortPlayFragment;
    /**
     * One-shot flag: when set at onCreate it is cleared and the activity finishes before any view
     * is built.
     */
    public static boolean relaunchRequested;
    /** Set by the splash when a "vlion" splash ad ends on the resume splash. */
    public static boolean fromVlionSplash;
    /**
     * Stays null when the user is VIP or the "main_banner" strategy is hidden, hence the null
     * checks in the lifecycle methods.
     */
    private AdController bannerAd;

    /**
     * Indicator on the short-play entry; hidden the first time that entry is tapped.
     */
    private View adVideoPoint;
    /**
     * Recomputed in initViews and refreshAdVideoVisibility: true only when isOpenDJ() is true and
     * the KEY_TEENAGER preference is false.
     */
    private boolean adVideoEnabled = true;

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Drops the saved fragment state so a recreated activity doesn't restore old tab fragments
        // next to the new MainFragment that onCreate always adds. It is kept among the saved-state
        // registry's components.
        Bundle components = outState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        if (components != null) components.remove("android:support:fragments");
    }

    /**
     * Only queues hide operations on the caller's transaction; the caller must commit it, and may
     * add or show the target afterwards.
     */
    private void hideAllFragments(FragmentTransaction fragmentTransaction) {
        if(mainFragment != null) {
            fragmentTransaction.hide(mainFragment);
        }
        if(compassFragment != null) {
            fragmentTransaction.hide(compassFragment);
        }
        if(shortPlayFragment != null) {
            fragmentTransaction.hide(shortPlayFragment);
        }
        if(settingFragment != null) {
            fragmentTransaction.hide(settingFragment);
        }
    }

    /**
     * Must run after setContentView, because loadBannerAd reads adContainer.
     */
    private void initAdContainer() {
        adContainer = findViewById(R.id.lv_ads);
        loadBannerAd();
    }

    /**
     * Example: isOpenDJ() true and KEY_TEENAGER false give adVideoEnabled true, so the short-play
     * entry is shown, unless the banner host is not ready, which hides it again.
     */
    private void initViews() {
        // 获取广告设置
        if (CommonDialogManager.getInstance().getPangrowthConfig().isOpenDJ()) {
            boolean isTeenager = getSharedPreferences(AppConstants.prefFileName, Context.MODE_PRIVATE).getBoolean("KEY_TEENAGER", false);
            if (isTeenager) {
                adVideoEnabled = false;
            } else {
                adVideoEnabled = true;
            }
        } else {
            adVideoEnabled = false;
        }
        Logger.log("dev isOpenDJ：" + CommonDialogManager.getInstance().getPangrowthConfig().isOpenDJ());
        Logger.log("dev getAdUnLockDJ：" + CommonDialogManager.getInstance().getPangrowthConfig().getAdUnLockDJ());
        Logger.log("dev getFreeDJ：" + CommonDialogManager.getInstance().getPangrowthConfig().getFreeDJ());
        homeLayout = findViewById(R.id.ll_home);
        compassLayout = findViewById(R.id.ll_compass);
        adVideoLayout = findViewById(R.id.cl_ad_video);
        // Starts hidden so the entry appears only when the check below passes.
        adVideoLayout.setVisibility(View.GONE);
        settingLayout = findViewById(R.id.ll_setting);
        adVideoPoint = findViewById(R.id.ad_video_point);
        if (CommonDialogManager.getInstance().getPangrowthConfig().isOpenDJ() && adVideoEnabled) {
            adVideoLayout.setVisibility(View.VISIBLE);
        }
        homeLayout.setOnClickListener(this);
        compassLayout.setOnClickListener(this);
        adVideoLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);

        // Runs last so a not-ready host overrides the visibility chosen above.
        if (!AdHostDelegate.getBannerHost().isReady()) {
            Logger.log("dev 未成功短剧初始化");
            adVideoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The banner is hidden only for a logged-in VIP; a guest or a logged-in non-VIP sees it. The
     * same choice is mirrored into SettingFragment once that tab exists.
     */
    private void updateAdContainerVisibility() {

        if (ApiManager.getAccount().isLoggedIn()) {
            if (ApiManager.getAccount().isVip()) {
                adContainer.setVisibility(View.GONE);
                if (settingFragment != null) {
                    settingFragment.setAdVisible(false);
                }
            } else {
                adContainer.setVisibility(View.VISIBLE);
                if (settingFragment != null) {
                    settingFragment.setAdVisible(true);
                }
            }
        } else {
            adContainer.setVisibility(View.VISIBLE);
            if (settingFragment != null) {
                settingFragment.setAdVisible(true);
            }
        }
    }

    /**
     * Uses commit() because it runs inside onCreate, before state can be saved; the "mainFragment"
     * tag is what onClick looks up later.
     */
    private void addMainFragment() {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        mainFragment = new MainFragment();
        fragmentTransaction.add(R.id.tb, mainFragment, "mainFragment");
        fragmentTransaction.commit();
    }

    /**
     * Re-applies banner visibility on the main thread, then runs the CmccAdProvider call for a
     * logged-in user on the shared executor, off the main thread.
     */
    BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (EventBus.configUpdateAction.equals(intent.getAction())) {
                updateAdContainerVisibility();
                MyApplication.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (ApiManager.getAccount().isLoggedIn()) {
                            if (ApiManager.getAccount().isLoggedIn()) {
                                CmccAdProvider.showCmccAd(MainActivity.this, ApiManager.getAccount().getUser().getMobile());
                            }
                        }
                    }
                });
            }
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        // Banner pause and resume follow the activity's own lifecycle.
        if (bannerAd != null) bannerAd.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) bannerAd.resume();
    }

    @Override
    public void finish() {
        // Runs only on an explicit finish() call, including the early exit in onCreate, where
        // bannerAd is still null.
        super.finish();
        if (bannerAd != null) bannerAd.destroy();
    }

    @Override
    protected void onDestroy() {
        // Pairs with EventBus.register in onCreate, also when the system destroys the activity.
        EventBus.unregister(configReceiver);
        super.onDestroy();
    }

    /**
     * Override of the BaseActivity hook; starts SplashActivity with a fixed action string, without
     * flags, so this activity stays underneath on the stack.
     */
    @Override
    public void showSplashOnResume() {
        Intent intent = new Intent(MainActivity.this, SplashActivity.class);
        intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(intent);
    }

    /**
     * 刷新短剧入口可见性
     *
     */
    public void refreshAdVideoVisibility() {

        // Same rule as initViews: the entry is allowed only when isOpenDJ() is true and the
        // teenager preference is off.
        if (CommonDialogManager.getInstance().getPangrowthConfig().isOpenDJ()) {
            boolean isTeenager = getSharedPreferences(AppConstants.prefFileName, Context.MODE_PRIVATE).getBoolean("KEY_TEENAGER", false);
            if (isTeenager) {
                adVideoEnabled = false;
            } else {
                adVideoEnabled = true;
            }
        } else {
            adVideoEnabled = false;
        }

        if (CommonDialogManager.getInstance().getPangrowthConfig().isOpenDJ()) {
            if (adVideoEnabled) {
                adVideoLayout.setVisibility(View.VISIBLE);
            } else {
                adVideoLayout.setVisibility(View.GONE);
            }
        } else {
            adVideoLayout.setVisibility(View.GONE);
        }
        // A not-ready delegate hides the entry whatever the checks above decided.
        if (!AdHostDelegate.getInstance().isReady()) {
            adVideoLayout.setVisibility(View.GONE);
        }
    }



    /**
     * Needs both a login and a non-empty mobile number; a logged-in user without a number gets no
     * interstitial.
     */
    private void showInterstitialAd() {
        if (ApiManager.getAccount().isLoggedIn() && !TextUtils.isEmpty(ApiManager.getAccount().getUser().getMobile())) {
            AdManager.getInstance().showAdNow(this, "interstitial_cmcc", null);
        }
    }

    /**
     * For a VIP it returns before touching adContainer, so the container keeps its layout
     * visibility and bannerAd stays null.
     */
    private void loadBannerAd() {
        if (ApiManager.getAccount().isVip()) return;
        AdStrategy strategy = AdManager.getInstance().getStrategy("main_banner");
        // A missing strategy is treated like one that is switched off: the container is hidden and
        // no ad object is created.
        if (strategy == null || !strategy.isShow()) {
            adContainer.setVisibility(View.GONE);
            return;
        }

        adContainer.setVisibility(View.VISIBLE);
        bannerAd = AdFactory.create(strategy);
        // The allowed flag is set before showIn so the banner starts under the current permission.
        bannerAd.setAdAllowed(CoreHelper.getInstance().isAdAllowed());
        bannerAd.showIn(adContainer);

        // The host is activated only when it exists and ads are allowed; otherwise the banner is
        // shown but stays inactive.
        if (bannerAd.getHost() != null && CoreHelper.getInstance().isAdAllowed()) {
            bannerAd.getHost().setActive(true);
        }
    }

    /**
     * Every tab follows the same order: hide all fragments, find the target by tag, then show it
     * or add it, stop the work of the other tabs, and commit.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_home:
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                hideAllFragments(fragmentTransaction);

                mainFragment = (MainFragment) fragmentManager.findFragmentByTag("mainFragment");
                if(mainFragment==null) {
                    mainFragment = new MainFragment();
                    fragmentTransaction.add(R.id.tb, mainFragment,"mainFragment");
                }else {
                    fragmentTransaction.show(mainFragment);
                    // Reloads settings on a reshow, since a hidden fragment keeps its old state.
                    mainFragment.loadPreferences();
                }

                if(compassFragment!=null) {
                    compassFragment.stopSensor();
                }

                // Allows state loss so a click arriving after onSaveInstanceState doesn't throw an
                // IllegalStateException.
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case R.id.ll_compass:
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                hideAllFragments(fragmentTransaction);

                compassFragment = (CompassFragment) fragmentManager.findFragmentByTag("compassFragment");
                if(compassFragment == null) {
                    // The constructor receives this activity.
                    compassFragment = new CompassFragment(this);
                    fragmentTransaction.add(R.id.tb, compassFragment, "compassFragment");
                }else {
                    fragmentTransaction.show(compassFragment);
                }

                if(mainFragment!=null) {
                    mainFragment.stopDetection();
                }

                // Called on every compass click, for a new or a reshown fragment, before the
                // transaction commits.
                compassFragment.startSensor();
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case R.id.cl_ad_video:
                adVideoPoint.setVisibility(View.GONE);

                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                hideAllFragments(fragmentTransaction);
                shortPlayFragment = fragmentManager.findFragmentByTag("shortPlayFragment");

                if (shortPlayFragment == null) {
                    // The fragment is supplied by the banner host, not constructed here.
                    shortPlayFragment = AdHostDelegate.getBannerHost().getFragment();
                    if (shortPlayFragment == null) {
                        Toast.makeText(MainActivity.this, "短剧加载失败！", Toast.LENGTH_SHORT).show();
                        // Returns without committing, so the queued hides are dropped and the
                        // current tab stays visible.
                        return;
                    }
                    fragmentTransaction.add(R.id.tb, shortPlayFragment, "shortPlayFragment");
                } else {
                    fragmentTransaction.show(shortPlayFragment);
                }

                if (mainFragment!=null) {
                    mainFragment.stopDetection();
                }
                if (compassFragment!=null) {
                    compassFragment.stopSensor();
                }
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case R.id.ll_setting:
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                hideAllFragments(fragmentTransaction);

                settingFragment = (SettingFragment) fragmentManager.findFragmentByTag("settingFragment");
                if(settingFragment == null) {
                    settingFragment = new SettingFragment(this);
                    fragmentTransaction.add(R.id.tb, settingFragment, "settingFragment");
                }else {
                    fragmentTransaction.show(settingFragment);
                    // Refreshes its switches on a reshow so they match any change made while the
                    // tab was hidden.
                    settingFragment.refreshSwitches();
                }

                if (mainFragment!=null) {
                    mainFragment.stopDetection();
                }
                if (compassFragment!=null) {
                    compassFragment.stopSensor();
                }

                fragmentTransaction.commitAllowingStateLoss();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing the flag before finish() means only this one launch is skipped.
        if (relaunchRequested) {
            relaunchRequested = false;
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        if (getIntent().getExtras() != null) {
            String adUrl = getIntent().getStringExtra("splashAdUrl");
            if (adUrl != null) {
                // The URL goes to whatever provider getProviderByName(null) returns; nothing
                // happens when it returns null.
                AdProvider provider = AdManager.getInstance().getProviderByName(null);
                if (provider != null) {
                    provider.showAdFromUrl(this, adUrl);
                }
            }
        }

        // initViews runs before addMainFragment, and the receiver is registered before the banner
        // loads, so a config broadcast can only refresh a container that already exists.
        initViews();
        addMainFragment();
        EventBus.register(configReceiver);
        PayManager.startHuaweiPay(this, false);
        // Assigns adContainer and then loads the banner into it.
        initAdContainer();

        // Runs on the shared pool because the CmccAdProvider call is made off the main thread.
        MyApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (ApiManager.getAccount().isLoggedIn()) {
                        CmccAdProvider.showCmccAd(MainActivity.this, ApiManager.getAccount().getUser().getMobile());
                }
                Logger.log("获取PushId");
            }
        });

        showInterstitialAd();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onClick never adds to the back stack, so from any tab the back key opens the exit dialog
        // instead of popping.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                return true;
            } else {
                BottomExitDialogFragment.newInstance().show(getSupportFragmentManager(), "BottomExitDialogFragment");
                // Returning true consumes the key, so the default back handling never finishes the
                // activity.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
