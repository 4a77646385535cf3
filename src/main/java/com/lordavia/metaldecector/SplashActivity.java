/*
 * Runs the launch screen: it checks the privacy agreement, may wait for the ad configuration
 * broadcast, asks for runtime permissions at most once per calendar day, then shows a splash ad
 * and finally opens MainActivity or just finishes. Control flows onCreate, waitForConfigThenStart,
 * startPermissionFlow, requestPermissionsIfNeeded or onRequestPermissionsResult, then
 * loadSplashAd, whose ad callbacks and delayed tasks end in launchMainActivity. The shared flags
 * navigated, adDismissPending, destroyed and launchMain decide whether navigation may still
 * happen. The main-looper handler holds the fallback, timeout and dismiss tasks, which the ad
 * callbacks cancel or reschedule.
 */
package com.lordavia.metaldecector;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.lordavia.ad.AdController;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.base.AbstractAd;
import com.lordavia.ad.base.IntermediateAd;
import com.lordavia.ad.base.SplashAd2;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.common.AnalyticsManager;
import com.lordavia.commonapi.util.DayCounter;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.core.AdBaseApplication;
import com.lordavia.core.helper.CoreHelper;
import com.lordavia.core.view.SkipCounterView;
import com.lordavia.metaldecector.utils.PermissionUtils;
import com.lordavia.metaldetector.cn.R;
import com.lordavia.userdatacollection.core.DataCollectionService;
import com.lordavia.userdatacollection.core.entiy.UpdateData;
import com.lordavia.userdatacollection.core.impl.PrivacyPolicyManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends BaseActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 1024;

    /**
     * Weak reference to the view the ad is shown in; loadSplashAd shows ads either in this view or
     * in its parent.
     */
    private WeakReference<ViewGroup> adContainer;
    /**
     * Bound to the main looper, so every delayed task posted here (fallback navigation, ad
     * timeout, dismiss) runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fallback navigation, posted by goToMainAfterDelay and removed by cancelDelayedMain.
     */
    private Runnable goToMainRunnable = new Runnable() {
        @Override
        public void run() {
            launchMainActivity();
        }
    };
    /**
     * Set by launchMainActivity, so later callbacks (timeout, dismiss, error) cannot navigate a
     * second time.
     */
    private boolean navigated = false;
    private AdController adController;
    /**
     * False when the activity was started with the resume-splash action; the splash2 strategy is
     * then used, and launchMainActivity only finishes instead of starting MainActivity.
     */
    private boolean launchMain = true;
   /**
    * Created lazily in waitForConfigThenStart and nulled once it fires, so onDestroy only
    * unregisters a receiver that is still waiting.
    */
   private BroadcastReceiver configReceiver;
   private ShimmerFrameLayout shimmerLayout;
   /**
    * Set in onDestroy; launchMainActivity checks it so that late ad or handler callbacks do
    * nothing after teardown.
    */
   private boolean destroyed;
   private DataCollectionService privacyManager = new PrivacyPolicyManager();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // A missing key reads as false, so DayCounter is told an agreement is pending until the
        // stored flag says the user agreed.
        SharedPreferences options = getSharedPreferences("udc_default_prefers", Context.MODE_PRIVATE);
        boolean userHasAgreed = options.getBoolean("udc_user_has_agreed", false);
        DayCounter.getInstance().setAgreementPending(!userHasAgreed);
        shimmerLayout = findViewById(R.id.shimmer_view_container);
        SkipCounterView skipCounter = findViewById(R.id.skipCounter1);
        adContainer = new WeakReference<>((ViewGroup) findViewById(R.id.ad_container));
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if ("MVT_ACTION_RESUME_SPLASH_SHOW".equals(action)) {
                launchMain = false;
            }
        }
        // getRequiredPermissions returns a fresh list, so adding QUERY_ALL_PACKAGES here does not
        // change the list that requestPermissionsIfNeeded builds later.
        List<String> permissions = getRequiredPermissions();
        permissions.add("android.permission.QUERY_ALL_PACKAGES");
        // The privacy result decides the launch: true continues after a 300 ms delay, and false
        // finishes the activity without opening MainActivity.
        privacyManager.requestPermissions(this, true, permissions, CoreHelper.getInstance().getPrivacyOptions()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean allow) throws Exception {
                if (allow) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyApplication application = (MyApplication) getApplication();
                            // One-time setup runs only while isFirstRun() is true, and
                            // markFirstRunDone is called right after. That setup covers analytics,
                            // day counting, the privacy update check and the ad service config
                            // fetch.
                            if (application.isFirstRun()) {
                                AnalyticsManager.getInstance().initAnalytics(application);
                                DayCounter.getInstance().startCounting(SplashActivity.this);
                                application.markFirstRunDone();
                                // The result is only logged and errors are only printed, so a
                                // failed update check does not hold up the splash.
                                privacyManager.checkUpdate(SplashActivity.this, 1, "huawei_freeProd").subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<UpdateData>() {
                                            @Override
                                            public void accept(UpdateData updateData) throws Exception {
                                                Logger.info("updatePrivacyPolicyVersion accept");
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) throws Exception {
                                                throwable.printStackTrace();
                                            }
                                        });
                                AdManager.getInstance().fetchServiceConfig(69, "huawei_freeProd");
                            }
                            // 等待配置加载后启动权限请求流程
                            waitForConfigThenStart();

                        }
                    }, 300);
                } else {
                    finish();
                }
            }
        });
        DayCounter.getInstance().setActive(true);
    }

    /**
     * Continues at once if AdManager already reports enabled. Otherwise it waits for the
     * configuration-load broadcast, whose receiver removes itself before continuing.
     */
    private void waitForConfigThenStart() {
        // 优先检查是否已经加载完成
        if (AdManager.getInstance().isEnabled()) {
            startPermissionFlow(); // 配置已加载，立即执行权限请求
        } else {
            // 注册广播等待配置加载完成
            if(configReceiver ==null){

                configReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Unregistering first stops a second broadcast from restarting the
                        // permission flow. Nulling the field keeps onDestroy from unregistering
                        // again, which would throw IllegalArgumentException.
                        unregisterReceiver(configReceiver);
                        configReceiver =null;
                        startPermissionFlow(); // 配置加载完成后继续
                    }
                };
            }
            registerReceiver(configReceiver, new IntentFilter("com.lordavia.ad.action.configuration.load"));
        }
    }

    private void startPermissionFlow() {
        // Runtime permissions exist only from API 23 (M); older devices go straight to the ad.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionsIfNeeded(); // 先请求权限
        } else {
            loadSplashAd(); // 低版本直接加载广告
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionsIfNeeded() {
        // Keeps only permissions not yet granted. With the empty permissionList, or in restricted
        // mode, nothing is missing and the ad loads at once.
        List<String> permissions = getRequiredPermissions();
        List<String> requestPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permission);
            }
        }
        if (requestPermissions.size() == 0) {
            loadSplashAd();
        } else {
            // 检查是否需要在本次进行权限请求
            boolean canRequest = shouldRequestPermissionsToday(requestPermissions);
            if (canRequest) {
                String[] array = new String[requestPermissions.size()];
                requestPermissions.toArray(array);
                // The answer arrives in onRequestPermissionsResult, which continues the flow.
                requestPermissions(array, REQUEST_PERMISSIONS);
            } else {
                loadSplashAd();
            }
        }
    }

    /**
     * 判断当次启动是否可以进行权限请求
     */
    private boolean shouldRequestPermissionsToday(List<String> permissions) {
        // 位置权限
        if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) ||
                permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // The return value is ignored, so this only refreshes the location timestamp. The
            // decision rests on the shared last_request key alone, so any request counts against
            // today's single try.
            checkAndMarkDailyAction("KEY_LOCATION_REQUEST_LAST_PERMISSION_TIME");
        }
        return checkAndMarkDailyAction("last_request");
    }

    /**
     * 检查上次记录的时间，如果不是同一天，则更新时间并返回true。
     * 用于限制每天只进行一次的操作。
     */
    protected boolean checkAndMarkDailyAction(String key) {
        // A missing key reads as 0, the epoch, whose day differs from today, so the first call
        // stores now and returns true.
        SharedPreferences options = getSharedPreferences("app_options", Context.MODE_PRIVATE);
        long lastPermissionRequestTime = options.getLong(key, 0);
        long now = System.currentTimeMillis();

        // Compares calendar days in the default time zone, not 24-hour spans: a time stored just
        // before midnight and a check just after it give different yyyyMMdd strings, so true comes
        // back after only minutes.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String today = dayFormat.format(new Date(now));
        String lastDay = dayFormat.format(new Date(lastPermissionRequestTime));
        if (today.equals(lastDay)) {
            return false;
        }
        // Writing now only when the days differ makes this check-and-set: a second call on the
        // same day returns false.
        SharedPreferences.Editor editor = options.edit();
        editor.putLong(key, now);
        editor.apply();
        return true;
    }

    private void scheduleAdTimeout() {
        // 广告加载超时时间：10 秒或 6 秒
        int timeout = CoreHelper.getInstance().isRestrictedMode() ? 10000 : 6000;
        handler.postDelayed(adTimeoutRunnable, timeout);
    }

    private void goToMainAfterDelay(long timeoutMs) {
        // Removing first keeps at most one pending fallback, so repeated failures restart the
        // delay rather than stack it.
        cancelDelayedMain();
        handler.postDelayed(goToMainRunnable, timeoutMs);
    }

    /**
     * 加载并展示开屏广告
     */
    private void loadSplashAd() {
        // loadSplashAd is also reached from the settings return and the dialog's cancel button, so
        // AdManager.release() runs before each new attempt.
        AdManager.getInstance().release();
        // 获取策略并展示广告
        AdStrategy strategy =null;
        adBackgroundColor = ContextCompat.getColor(this, R.color.ad_background);
        // Resume launches use the splash2 strategy; normal launches use splash.
        if(!launchMain){
            strategy = AdManager.getInstance().getStrategy("splash2");
        }else{
            strategy = AdManager.getInstance().getStrategy("splash");
        }

        // With no strategy, or one whose isShow() is false, the activity navigates after a fixed 3
        // s and shows nothing.
        if(strategy ==null){
            goToMainAfterDelay(3000);
            return;
        }
        if (strategy.isShow()) {
            // 创建广告实例
            adController = AdFactory.create(strategy);

            adController.setListener(new AdController.AdListener() {
                @Override
                public void onAdLoaded(AbstractAd ad) {
                    // Ad loaded
                    if(ad instanceof IntermediateAd){
                        ( (IntermediateAd)ad).setAdSize(1);
                    }
                    // Only SplashAd2 instances get the shown, error, click and dismiss listener
                    // here.
                    if(ad instanceof SplashAd2){
                        SplashAd2 splashAd= (SplashAd2) ad;
                        splashAd.addListener(new SplashAd2.SplashListener() {
                            @Override
                            public void onAdShown() {
                                // Ad was shown
                                adDismissPending = true;
                                // While adDismissPending is set, launchMainActivity returns early,
                                // even from onAdDismissed. Navigation then comes from
                                // adDismissRunnable a second later or from onResume, and both
                                // clear the flag first.
                                handler.postDelayed(adDismissRunnable, 1000);
                            }

                            @Override
                            public void onAdError(String error) {
                                // Ad error
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted to the handler so the shimmer view is touched on
                                        // the main thread.
                                        shimmerLayout.stopShimmerAnimation();
                                    }
                                });
                                cancelAdTimeout();
                                // For the one special-cased ad name, an error does not navigate.
                                // On a resume launch it only sets MainActivity.fromVlionSplash,
                                // and the exit is left to the timeout or dismiss paths.
                                if(!splashAd.getAdName().equals("vlion")){
                                    launchMainActivity();
                                }else {
                                    if(!launchMain){
                                        MainActivity.fromVlionSplash =true;
                                    }
                                }
                            }

                            @Override
                            public void onAdClicked() {
                                // Ad was clicked
                                shimmerLayout.stopShimmerAnimation();
                                cancelAdTimeout();
                                // A click paints the container with the ad background colour only
                                // when that ad name is configured and the weakly held container
                                // still exists.
                                if(AdManager.getInstance().hasAdName("facebook")&& adContainer!=null&&adContainer.get()!=null){
                                    adContainer.get().setBackgroundColor(adBackgroundColor);
                                }
                            }

                            @Override
                            public void onAdDismissed() {
                                cancelAdTimeout();
                                // Dismissal follows the same split as onAdError: the special-cased
                                // name only sets the flag on resume launches, and any other ad
                                // navigates.
                                if(splashAd.getAdName().equals("vlion")){
                                    if(!launchMain){
                                        MainActivity.fromVlionSplash =true;
                                    }
                                }else{
                                    launchMainActivity();
                                }
                                // Ad was dismissed
                            }

                        }) ;
                    }
                }

                // A load failure falls back to navigating after 3 s.
                @Override
                public void onAdFailed() {
                    // Ad failed
                    goToMainAfterDelay(3000);
                }
            });
            // 设置目标Activity并显示广告
            adController.setTargetActivity(MainActivity.class);
            // For these two ad names the ad is shown in the container's parent, and once
            // DayCounter reports the countdown done, showing waits 2.6 s. Other ads are shown
            // inside the container itself.
            if (AdManager.getInstance().hasAdName("tt")||AdManager.getInstance().hasAdName("tt_gromore")) {
                if(DayCounter.getInstance().isCountdownDone()){
                    handler.postDelayed(() -> showAdInParent(), 2600);
                }else adController.showIn((ViewGroup) adContainer.get().getParent());
            } else {
                adController.showIn(adContainer.get());
            }
            // The timeout is armed after showing starts; the error, click and dismiss callbacks
            // cancel it.
            scheduleAdTimeout(); // 添加广告超时
        } else {
            goToMainAfterDelay(3000);
        }
    }

    /**
     * Empty, so getRequiredPermissions always returns an empty list and the permission request
     * step loads the ad directly.
     */
    private List<String> permissionList = Arrays.asList();

    /**
     * Returns a new ArrayList on each call, so callers may add to it. Entries are included only
     * outside restricted mode and when permission requests are enabled.
     */
    private List<String> getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        if (!CoreHelper.getInstance().isRestrictedMode() && CoreHelper.getInstance().isPermissionRequestEnabled()) {
            permissions.addAll(permissionList);
        }
        return permissions;
    }

    /**
     * An empty grantResults array, as with a cancelled request, counts as all granted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private boolean hasPermanentlyDeniedPermission() {
        int neverAskCount = 0;
        List<String> requestedPermissions = getRequiredPermissions();
        for (String permission : requestedPermissions) {
            // After a request, a permission that is still denied and needs no rationale is how the
            // platform reports "don't ask again"; only a count above zero matters.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && !PermissionUtils.hasPermission(this, permission)) {
                neverAskCount++;
            }
        }
        return neverAskCount > 0;
    }

    private boolean hasUngrantedPermission() {
        List<String> requestPermissions = getRequiredPermissions();
        for (String permission : requestPermissions) {
            if (!PermissionUtils.hasPermission(this, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 显示一个dialog并提供跳转到设置页面的action
     */
    void showPermissionDialog(boolean neverAskAgain) {
        // The dialog cannot be cancelled, so the user must choose. OK sets returnedFromSettings
        // and opens this app's settings page, and onResume then retries loadSplashAd. Cancel loads
        // the ad straight away.
        new AlertDialog.Builder(this)
                .setMessage(R.string.request_permissions)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnedFromSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadSplashAd();
                    }
                })
                .show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only an all-granted result for this request code goes straight to the ad. Otherwise the
        // settings dialog is shown if any permission is missing, or the activity navigates if none
        // is.
        if (requestCode == REQUEST_PERMISSIONS && allPermissionsGranted(grantResults)) {
            loadSplashAd();

        } else {
            // 权限被拒绝，调用dialog与引导到设置项
            if (hasPermanentlyDeniedPermission()) {
                showPermissionDialog(true);
            } else if (hasUngrantedPermission()) {
                showPermissionDialog(false);
            } else {
                launchMainActivity();
            }
        }
    }

    /**
     * Posted a second after onAdShown. It clears the pending flag before calling
     * launchMainActivity, which would otherwise return early; onPause removes this task, and
     * onResume does the same step in its place.
     */
    private Runnable adDismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (adDismissPending) {
                adDismissPending = false;
                launchMainActivity();
            }
        }
    };

    /**
     * 广告加载超时任务
     */
    private Runnable adTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Navigates only when the current ad exists and has not loaded by the deadline. A
            // loaded ad keeps the splash open until its own dismiss or error callback.
            if (adController != null) {
                AbstractAd ad = adController.getCurrentAd();
                if (ad != null && !ad.isLoaded()) {
                    // 广告加载超时，直接跳转
                    cancelDelayedMain();
                    launchMainActivity();
                }
            }
        }
    };
    private boolean adDismissPending;
    private boolean returnedFromSettings = false;
    private int adBackgroundColor = 0;

    @Override
    public void onResume() {
        super.onResume();
        shimmerLayout.startShimmerAnimation();
        // Set by the dialog's OK button, so returning from the settings page retries the ad load
        // once.
        if (returnedFromSettings) {
            returnedFromSettings = false;
            loadSplashAd();
        }
        // If the activity was paused while a dismiss was pending, onPause removed the runnable, so
        // resuming performs the navigation instead.
        if (adDismissPending) {
            adDismissPending = false;
            launchMainActivity();
        }
    }

    @Override
    public void onPause() {
        shimmerLayout.stopShimmerAnimation();
        if (adDismissPending) {
            handler.removeCallbacks(adDismissRunnable);
        }
        super.onPause();
    }

    private void showAdInParent() {
        adController.showIn((ViewGroup) adContainer.get().getParent());
    }

    private void launchMainActivity() {
        // Navigation happens only once, never while a dismiss is pending, and never after
        // onDestroy.
        if (navigated || adDismissPending || destroyed) return;
        navigated = true;
        MainActivity.fromVlionSplash =false;
        // On a resume launch MainActivity is not started; the splash only finishes.
        if(launchMain) {
            Intent intent = new Intent(this, MainActivity.class);
            if (adController != null && adController.getCurrentAd() != null) {
                AbstractAd ad = adController.getCurrentAd();
                if (ad instanceof SplashAd2) {
                    // Passes the splash ad's tag to MainActivity under splashAdUrl when the
                    // current ad is a SplashAd2.
                    intent.putExtra("splashAdUrl", ((SplashAd2) ad).getTag());
                }
            }
            startActivity(intent);
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //吞下back按键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getApplication() instanceof AdBaseApplication) {
            ((AdBaseApplication) getApplication()).onSplashStart();
        }

    }

    private void cancelAdTimeout() {
        handler.removeCallbacks(adTimeoutRunnable);
    }

    private void cancelDelayedMain() {
        handler.removeCallbacks(goToMainRunnable);
    }


    @Override
    protected void onDestroy() {
        // Set first so that any handler task or ad callback arriving during or after teardown
        // stops at launchMainActivity's guard.
        destroyed =true;
        if (adController != null) {
            adController.destroy();
        }
        // Non-null only if the config broadcast never arrived, because the receiver clears this
        // field after unregistering itself.
        if(configReceiver !=null){
            unregisterReceiver(configReceiver);
        }
        super.onDestroy();

    }
}
