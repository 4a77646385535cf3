/*
 * Main screen of a magnetometer-based metal detector. While detection is on, it listens for
 * magnetic field sensor events and turns each event into one number. That number drives a digital
 * readout, a gauge, a line chart and a wave animation, and above a set limit it also triggers
 * vibration and a looping alarm. For non-VIP users, each start of detection spends one free count
 * stored in the "metaldec" SharedPreferences; at zero, the user is sent to login, VIP purchase or
 * a rewarded ad that restores the count. Settings are re-read in onStart and on a local broadcast.
 * One receiver handles countdown and user-change events, and the torch goes through a camera
 * permission request and then CameraManager or the legacy Camera, depending on API level.
 */
package com.lordavia.metaldecector;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.lordavia.ad.AdController;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdHostDelegate;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.base.AbstractAd;
import com.lordavia.ad.base.InterstitialAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.commonapi.ConfigAPi;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.Discount;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.util.EventBus;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.commonui.account.act.LoginActivity;
import com.lordavia.commonui.account.act.UserInfoActivity;
import com.lordavia.commonui.dialog.AdProgressDialog;
import com.lordavia.commonui.util.HeadImageUtils;
import com.lordavia.commonui.vip.act.BeComeVipActivity;
import com.lordavia.core.component.AdBaseActivity;
import com.lordavia.core.helper.CoreHelper;
import com.lordavia.metaldecector.net.ApiManager;
import com.lordavia.metaldecector.utils.ArrayStats;
import com.lordavia.metaldecector.utils.InterstitialAdHelper;
import com.lordavia.metaldecector.utils.LocalBroadcastUtils;
import com.lordavia.metaldecector.utils.ToastUtils;
import com.lordavia.metaldecector.utils.VibrationHelper;
import com.lordavia.metaldecector.view.DashboardView;
import com.lordavia.metaldecector.view.LineChartPanel;
import com.lordavia.metaldecector.view.WaveView;
import com.lordavia.metaldetector.cn.R;
import com.lordavia.userdatacollection.core.impl.PrivacyPolicyManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own sensor listener and click listener, so one onClick dispatches every
 * button by view id, and startDetection and stopDetection register and unregister this instance
 * with the sensor manager.
 */
public class MainFragment extends Fragment implements SensorEventListener, View.OnClickListener {


    /**
     * Set in initDevices; startDetection registers this fragment with it and stopDetection
     * unregisters it, so it must exist before detection starts.
     */
    private SensorManager sensorManager = null;
    /**
     * Replaced on each event by a clone of the event's array, so the fragment never keeps the
     * array the sensor framework passed in.
     */
    private float[] sensorValues = new float[3];
    private int[] sensorIntValues = new int[3];//传感器值
    private DashboardView dashboardView;
    private TextView showNumView;
    private TextView userNameView;
    private TextView vipIconView;
    private WaveView waveView;
    /**
     * Cleared when each reward request starts and set only by the progress dialog's cancel
     * listener.
     */
    private boolean rewardCancelled;
    private ImageButton lightButton;
    private ImageButton electButton;
    /**
     * True while the torch is off. It becomes false only after switching on succeeds, and it
     * returns to true whenever toggleTorch switches the torch off.
     */
    private boolean torchOff = true;//手电筒状态
    /**
     * Guards both directions: startDetection returns early when this is true and stopDetection
     * skips unregistering when it is false, so the sensor listener and wake lock are not
     * registered or released twice.
     */
    private boolean detecting = false;//电磁探测器状态
    /**
     * Cleared in initDevices when the device lacks FEATURE_CAMERA_FLASH; toggleTorch then only
     * shows a toast.
     */
    private boolean hasFlash = true;//是否有手电筒
    private SharedPreferences preferences;
    /**
     * Screen-off timeout in milliseconds, read from "stand_time" with a default of 60000, and
     * written to system settings in onActivityResult once write permission is granted.
     */
    private int standTime;
    private AlertDialog testCountDialog ;
    private AlertDialog loginTipDialog;
    private AdProgressDialog rewardDialog ;
    private TextView becomeVipView;
    private ImageView userHeadView;
    /**
     * Paused, resumed and destroyed along with the fragment lifecycle, in each case only when
     * non-null.
     */
    private AdController adController;
    private boolean soundOn;
    private boolean lightEnabled;
    private boolean shakeEnabled;
    /**
     * Asset path of the segmented digital font applied to the numeric readout in initDevices.
     */
    private static final String digitalFontPath = "fonts" + File.separator + "digital-7.ttf";
    /**
     * Readings strictly above this value (default 55) switch the display to warning mode with a
     * faster wave, warning color, vibration and alarm.
     */
    private int warmLimit;
    /**
     * Gauge maximum (default 210). It also sets the chart's axis label count and is the cap for
     * gauge and chart values, so it must be loaded before initChart.
     */
    private int dashMax;
    private TextView openView;
    /**
     * Created in initChart after the settings are loaded; onSensorChanged checks it for null
     * because sensor events only need detection to be on.
     */
    LineChartPanel lineChart;
    private ImageButton voiceToggleButton;
    private ImageButton chartToggleButton;

    {
        // Runs for every new fragment instance before the constructor body; the created manager is
        // not stored in any field.
        new PrivacyPolicyManager();
    }

    private View rootView;
    private LinearLayout countdownLayout;
    private TextView testCountView;
    private TextView vipExpireView;
    private boolean chartVisible;
    /**
     * Request code that onActivityResult matches before applying the screen-off timeout.
     */
    public static int writeSettingsRequestCode = 1;

    // 广播接收器：倒计时、设置变更与用户变更
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver serves four actions, registered in onCreateView and unregistered in
            // onDestroyView: countdown update, countdown hide, settings change and user change.
            if ("ACTION_UPDATE_COUNTDOWN".equals(intent.getAction())) {
                // A missing extra yields -1, and only a positive end time starts the countdown, so
                // an intent without the extra changes nothing.
                long endTime = intent.getLongExtra("EXTRA_COUNTDOWN",-1);
                if (endTime > 0){
                    CommonDialogManager.getInstance().showCountDown(getActivity(),countdownLayout,endTime,null);

                }
            } else if ("ACTION_HIDDEN_COUNT_DOWN_VIEW".equals(intent.getAction())) {
                // Cancels the shared countdown before hiding the layout, so a running timer does
                // not make the layout visible again.
                CommonDialogManager.getInstance().cancelCountDown();
                if (countdownLayout!=null){
                    countdownLayout.setVisibility(View.GONE);
                }
            }else if (LocalBroadcastUtils.warmLimitAction.equals(intent.getAction())) {
                // Settings changed elsewhere: re-reading them updates the limit, the gauge
                // maximum, the sound icon and the other flags without restarting the fragment.
                loadPreferences();
            }else if (EventBus.userChangeAction.equals(intent.getAction())) {
                // The header is re-rendered for every user change; only change type 1 goes on to
                // the discount check below.
                refreshUserInfo();
                // The discount is fetched only when the stored expiry is still ahead of now and a
                // logged-in user with a non-empty id exists. For example, an expiry 10000 ms ahead
                // gives a positive difference and triggers fetchDiscountCountdown, while the
                // stored value 0 gives a negative difference and skips it.
                if (intent.getIntExtra("EXTRA_USER_CHANGE_TYPE",-1) == 1){
                    long endTime = LocalStore.getInstance().getLong("KEY_LOCAL_DISCOUNT_EXPIRE");
                    if (endTime - System.currentTimeMillis() > 0 && CommonApi.getUserManager().isLoggedIn() && !TextUtils.isEmpty(CommonApi.getUserManager().getUser().getId())){
                        fetchDiscountCountdown();
                    }
                }
            }
        }
    };
    private CameraManager cameraManager;//6.0使用
    private Camera camera; //6.0以下时使用

    /**
     * Creates the looping player on first use. If creation returns null, it returns without sound
     * and tries again on the next call. Because start runs only when the player is not already
     * playing, calling this on every loud sensor event does not restart the alarm.
     */
    private void playAlarm() {
        if (null == alarmPlayer) {
            alarmPlayer = MediaPlayer.create(getActivity(), R.raw.alarm);
            if (null == alarmPlayer)
                return;
            else
                alarmPlayer.setLooping(true);
        }
        if (!alarmPlayer.isPlaying()) {
            alarmPlayer.start();
        }
    }


    /**
     * 控制震动
     */
    private void vibrate() {
        // Vibrates for 500 ms. Any Throwable is caught so a vibration failure cannot break the
        // sensor callback that calls this.
        try {
            VibrationHelper.vibrate(getActivity(), 500);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Created lazily by playAlarm. It is paused on quiet readings, when detection stops and when
     * sound is turned off, and it is released and set to null in onDestroyView.
     */
    private MediaPlayer alarmPlayer;
    /**
     * Created once in startDetection, acquired each time detection starts and released in
     * stopDetection, so each acquire is paired with one release through the detecting flag.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Accuracy changes are ignored; readings are used as delivered.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * 刷新用户信息
     */
    private void refreshUserInfo() {
        // Does nothing when the fragment is detached or has no activity, because the broadcast and
        // the server refresh can call this at any time. Otherwise it renders one of three states:
        // logged-in VIP, logged-in non-VIP, or logged out.
        if (!isDetached() && getActivity()!=null){
            if (ApiManager.getAccount().isLoggedIn()) {
                User2 user = ApiManager.getAccount().getUser();
                becomeVipView.setVisibility(View.VISIBLE);
                HeadImageUtils.loadHeadImage(user, getActivity(), userHeadView);
                userNameView.setText(user.getE_name());
                SharedPreferences.Editor editor = preferences.edit();
                // One-time login bonus guarded by a flag that defaults to true. The first
                // logged-in refresh adds 3 to the free count (default 2, giving 5) and 2 to
                // KEY_FIRST_GET_LOCATION (default 1, giving 3), then clears the flag so later
                // refreshes skip it.
                if (preferences.getBoolean("frist_login_get_frequency", true)) {
                    editor.putBoolean("frist_login_get_frequency", false);//首次登录赠送次数
                    editor.putInt("KEY_TEST_FREE_COUNT", preferences.getInt("KEY_TEST_FREE_COUNT", 2) + 3);
                    editor.putInt("KEY_FIRST_GET_LOCATION", preferences.getInt("KEY_FIRST_GET_LOCATION", 1) + 2);
                    editor.apply();
                    Toast.makeText(getContext(), getString(R.string.get_frequency_2), Toast.LENGTH_SHORT).show();
                }
                // VIP users never see the free count, because startDetection does not spend counts
                // for them.
                if (ApiManager.getAccount().isVip()) {
                    vipIconView.setVisibility(View.VISIBLE);
                    vipExpireView.setVisibility(View.VISIBLE);
                    testCountView.setVisibility(View.GONE);
                    // An expiry containing "always" is treated as permanent: the upgrade button
                    // becomes invisible and a fixed text is shown. Any other expiry is cut to its
                    // first ten characters, which requires a non-null value of at least ten
                    // characters.
                    if (user.getExpired_at()!=null && user.getExpired_at().contains("always")){
                        becomeVipView.setVisibility(View.INVISIBLE);
                        vipExpireView.setText(R.string.vip_permanent_expire);
                    }else {
                        becomeVipView.setText(R.string.renew_vip);
                        vipExpireView.setText(getString(R.string.vip_expire_time, user.getExpired_at().substring(0, 10)));
                    }
                } else {
                    testCountView.setVisibility(View.VISIBLE);
                    testCountView.setText(getString(R.string.residue_test_count, preferences.getInt("KEY_TEST_FREE_COUNT", 2)));
                    vipIconView.setVisibility(View.GONE);
                    vipExpireView.setVisibility(View.GONE);
                    becomeVipView.setText(R.string.become_vip_total);
                }
            } else {
                // Logged-out state: default avatar, login prompt as the name, no VIP views, and
                // the remaining free count (default 2).
                userHeadView.setImageResource(R.drawable.head_portrait);
                vipIconView.setVisibility(View.GONE);
                userNameView.setText(getText(R.string.register_login));
                vipExpireView.setVisibility(View.GONE);
                becomeVipView.setVisibility(View.INVISIBLE);
                testCountView.setVisibility(View.VISIBLE);
                testCountView.setText(getString(R.string.residue_test_count, preferences.getInt("KEY_TEST_FREE_COUNT", 2)));
            }
        }
    }

    private void showInterstitialAd() {
        // VIP users never see this interstitial and their counter is never advanced.
        if (ApiManager.getAccount().isVip()) {
            return;
        }
        // The counter lives in its own preferences file under a key with the same name, so it
        // persists across launches separately from the "metaldec" settings.
        SharedPreferences counterPrefs = getActivity().getSharedPreferences("SHOW_INTERSTITIAL_AD_PER4TIMES_KEY", Context.MODE_PRIVATE);
        int count = counterPrefs.getInt("SHOW_INTERSTITIAL_AD_PER4TIMES_KEY", 0);
        // Stored values go 0→1→2→3 on the first three stops without an ad; the fourth stop finds
        // 3, shows the interstitial and resets to 0. This gives one ad per four stops.
        if (count >= 3) {
            AdManager.getInstance().showAdNow(getActivity(), "interstitial", InterstitialAdHelper.createInterstitialListener(getActivity()));
            counterPrefs.edit().putInt("SHOW_INTERSTITIAL_AD_PER4TIMES_KEY", 0).apply();
        } else {
            counterPrefs.edit().putInt("SHOW_INTERSTITIAL_AD_PER4TIMES_KEY", ++count).apply();
        }
    }

    /**
     * rewardCancelled is reset for each request and set only when the user cancels the progress
     * dialog. onLoaded then returns without showing the ad.
     */
    private void showRewardAd() {
        // The dialog is built once. Cancelling it, for example with back since outside touches are
        // disabled, only sets the flag; the load continues in the background.
        if (rewardDialog == null){
            rewardDialog = new AdProgressDialog(getActivity());
            rewardDialog.setCanceledOnTouchOutside(false);
            rewardDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    rewardCancelled = true;
                }
            });
        }
        // Reset before showing so a cancel from an earlier request does not suppress this one.
        rewardCancelled = false;
        rewardDialog.show();
        AdStrategy strategy = AdManager.getInstance().getStrategy("reward");
        // A new controller is created for each request from the "reward" strategy; its listener
        // dismisses the progress dialog on both the failure and the load paths.
        AdController controller =  AdFactory.create(strategy);
        controller.setListener(new AdController.AdListener() {
            @Override
            public void onAdLoaded(AbstractAd ad) {
                // Only InterstitialAd results get the reward listener; any other ad type leaves
                // the progress dialog showing until the user cancels it.
                if (ad instanceof InterstitialAd){
                    InterstitialAd interstitialAd = (InterstitialAd)ad;
                    // The loaded ad gets its own controller built from the same "reward" strategy.
                    interstitialAd.setAdController(AdFactory.create(AdManager.getInstance().getStrategy("reward")));
                    ad.addListener(new InterstitialAd.RewardAdListener() {
                        @Override
                        public void onShown() {

                        }

                        @Override
                        public void onClicked() {

                        }

                        @Override
                        public void onRewarded() {
                            // The reward sets the count to exactly 2 rather than adding to it, so
                            // a user with 1 left also ends up with 2.
                            preferences.edit().putInt("KEY_TEST_FREE_COUNT",2).apply();
                            Toast.makeText(getActivity(), R.string.get_free_count,Toast.LENGTH_LONG).show();
                            // The count view is only updated for non-VIP users, since
                            // refreshUserInfo hides it for VIPs; a discount check with the reward
                            // entry point follows.
                            if (!ApiManager.getAccount().isVip()){
                                testCountView.setText(getString(R.string.residue_test_count, preferences.getInt("KEY_TEST_FREE_COUNT", 2)));
                                CommonDialogManager.getInstance().checkDiscount(getActivity(), "ENTRY_AD_REWARD",null);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            rewardDialog.dismiss();
                            Toast.makeText(getActivity(), R.string.ad_load_failed,Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onLoaded() {
                            // The dialog is dismissed before the cancel check, so it closes
                            // whether or not the ad is then shown.
                            rewardDialog.dismiss();
                            if (rewardCancelled){
                                return;
                            }
                            interstitialAd.show(getActivity());
                        }
                    });
                }
            }

            @Override
            public void onAdFailed() {
                Toast.makeText(getActivity(), R.string.ad_load_failed,Toast.LENGTH_SHORT).show();
                rewardDialog.dismiss();
            }
        });
        // The controller is tied to MainActivity and placed into the activity_main view found in
        // this fragment's root.
        controller.setTargetActivity(MainActivity.class);
        controller.showIn((ViewGroup) findRootViewById(R.id.activity_main));
    }



    private void showFloatAd(ViewGroup adContainer) {
        // Shows nothing and leaves the container untouched when no "float_button" strategy exists
        // or it is switched off.
        AdStrategy strategy = AdManager.getInstance().getStrategy("float_button");
        if (strategy!=null && strategy.isShow()){
            adContainer.setVisibility(View.VISIBLE);
            AdController controller =  AdFactory.create(strategy);
            controller.showIn(adContainer);
        }
    }

    /**
     * Built once and reused; showLoginTipDialog keeps its own dialog, so a user who logs in later
     * gets this one.
     */
    private void showVipOrAdDialog() {
        // The builder runs only on the first call, so the listeners capture the single dialog
        // instance they dismiss.
        if (testCountDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Sign_In_dialog);
            final View view = View.inflate(getActivity(), R.layout.dialog_test_count_tip, null);
            builder.setView(view);
            builder.setCancelable(false);
            testCountDialog = builder.create();
            // The title image is turned on only in this variant; showLoginTipDialog inflates the
            // same layout without changing it.
            view.findViewById(R.id.iv_title_image).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_vip_go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    testCountDialog.dismiss();
                    startActivity(new Intent(getActivity(), BeComeVipActivity.class));
                }
            });
            view.findViewById(R.id.tv_look_ad).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    testCountDialog.dismiss();
                    showRewardAd();
                }
            });
            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    testCountDialog.dismiss();
                    // Closing without choosing an option still triggers a discount check for the
                    // detector entry point.
                    CommonDialogManager.getInstance().checkDiscount(getActivity(),"ENTRY_METAL_DETECTOR",null);
                }
            });
        }
        testCountDialog.show();
    }

    /**
     * Same layout and button ids as showVipOrAdDialog, with texts replaced. The primary button
     * leads to login instead of VIP purchase, and the watch-ad and close buttons behave the same.
     * The dialog is built once and kept in its own field.
     */
    private void showLoginTipDialog() {
        if (loginTipDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Sign_In_dialog);
            final View view = View.inflate(getActivity(), R.layout.dialog_test_count_tip, null);
            TextView loginTitleView = view.findViewById(R.id.tv_login_title);
            TextView contentView = view.findViewById(R.id.tv_description);
            TextView watchAdView = view.findViewById(R.id.tv_look_ad);
            TextView tipsView = view.findViewById(R.id.tv_tips_bottom);
            TextView loginView = view.findViewById(R.id.tv_vip_go);

            contentView.setText(R.string.login_get_frequency_tips);
            loginView.setText(R.string.login_get_frequency);
            watchAdView.setText(R.string.watchad_get_frequency);
            builder.setView(view);
            builder.setCancelable(false);
            loginTipDialog = builder.create();
            view.findViewById(R.id.tv_vip_go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginTipDialog.dismiss();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            });
            view.findViewById(R.id.tv_look_ad).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginTipDialog.dismiss();
                    showRewardAd();
                }
            });
            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginTipDialog.dismiss();
                    CommonDialogManager.getInstance().checkDiscount(getActivity(),"ENTRY_METAL_DETECTOR",null);
                }
            });
        }
        loginTipDialog.show();
    }

    /**
     * 获取登录折扣并显示倒计时
     */
    private void fetchDiscountCountdown() {
        // Zeroes the stored expiry first, so the user-change receiver's check (expiry minus now >
        // 0) fails until something stores a new expiry, and a second user change does not fetch
        // again.
        LocalStore.getInstance().putLong("KEY_LOCAL_DISCOUNT_EXPIRE", 0L);
        String expiredAt = CommonApi.getUserManager().getUser().getExpired_at();
        // A permanent VIP gets no countdown: the layout is hidden and no request is made.
        if (expiredAt != null && expiredAt.contains("always")) {
            if (countdownLayout != null) {
                countdownLayout.setVisibility(View.GONE);
            }
            return;
        }
        // Requests the "ENTRY_LOGIN" discount. Errors and empty data leave the countdown as it
        // was.
        new ConfigAPi(getActivity()).getDiscount("ENTRY_LOGIN").subscribe(new Observer<ResponseResult<Discount>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ResponseResult<Discount> result) {
                // The discount is stamped with the fetch time and written to the shared cache path
                // before it is displayed.
                if (result.getData() != null) {
                    Discount discount = result.getData();
                    discount.setLastGetTime(System.currentTimeMillis());
                    JsonCache.writeObject(discount, CommonDialogManager.getDiscountCachePath());
                    long now = System.currentTimeMillis();
                    // Remaining time is expiry minus now. For example, an expiry 60000 ms after
                    // now gives 60000 ms for the countdown; a past expiry gives a negative value.
                    long remaining = discount.getExpireDate() - now;
                    CommonDialogManager.getInstance().showCountDown(getActivity(), countdownLayout, remaining, discount);
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Requires the host to be MainActivity because of the cast. It asks for the permissions in
     * params, mapped to their rationale text, with request code 1060 through the activity's own
     * callback.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission(Map<String ,String> params, final boolean enable) {
        ((MainActivity) getActivity()).requestPermissions(1060, params, new AdBaseActivity.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode, List<String> granted, List<String> denied, boolean allGranted) {
                // With enable true, a granted CAMERA toggles the torch, so the same path both
                // turns the light on and turns it off; a denial only shows a toast.
                if (enable){
                    if (granted.contains(Manifest.permission.CAMERA)) {
                        toggleTorch();
                    } else {
                        ToastUtils.showResToast(getActivity(), R.string.openpermission, Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    /**
     * Depends on rootView, which is set in onCreateView before any lookup runs.
     */
    private View findRootViewById(int id) {
        return rootView.findViewById(id);
    }

    private void refreshUserInfoFromServer() {
        // Only logged-in users are refreshed. A response with code 0 re-renders the header; other
        // codes and errors leave the locally rendered state.
        if (ApiManager.getAccount().isLoggedIn()) {
            ApiManager.getAccount().refreshUser().subscribe(new Observer<ResponseResult<User2>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(ResponseResult<User2> result) {
                    if (result.getCode() == 0) {
                        refreshUserInfo();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    private void initChart() {
        // The anonymous subclass supplies the chart title. The public fields must be set before
        // init, because init reads them.
        lineChart = new LineChartPanel() {
            @Override
            public String getTitle() {
                return "磁场强度";
            }
        };
        lineChart.rootView = rootView.findViewById(R.id.lineChart);
        lineChart.colorHex = "#FFFEE900";
        lineChart.title = "#CDFEE900";
        lineChart.valueStep = 0;
        lineChart.axisMinimum = 0;
        // One axis label per unit up to the gauge maximum; this is why loadPreferences must run
        // before initChart.
        lineChart.axisLabelCount = dashMax;
        lineChart.init();
    }

    /**
     * Looks up all views from rootView and routes clicks to this fragment. The countdown layout
     * uses its own handler instead.
     */
    private void initViews() {
        userHeadView = (ImageView) findRootViewById(R.id.user_head);
        userNameView = (TextView) findRootViewById(R.id.user_name);
        becomeVipView = (TextView) findRootViewById(R.id.become_vip);
        vipIconView = (TextView) findRootViewById(R.id.iv_vip);
        vipExpireView = (TextView) findRootViewById(R.id.vip_expire);
        testCountView = (TextView) findRootViewById(R.id.tv_count);
        userHeadView.setOnClickListener(this);
        userNameView.setOnClickListener(this);
        becomeVipView.setOnClickListener(this);

        TextView appNameView = (TextView) findRootViewById(R.id.tv_appname);

        waveView = (WaveView) findRootViewById(R.id.wave_view);
        dashboardView = (DashboardView) findRootViewById(R.id.dashview_main_decetor);
        dashboardView.setHeaderTextSize(14);
        lightButton = (ImageButton) findRootViewById(R.id.btn_main_light);
        electButton = (ImageButton) findRootViewById(R.id.btn_main_elect);
        electButton.setImageResource(R.drawable.btn_metal_off);

        showNumView = (TextView) findRootViewById(R.id.tv_shownum);
        openView = (TextView) findRootViewById(R.id.tv_open);
        lightButton.setOnClickListener(this);
        electButton.setOnClickListener(this);

        lightButton.setImageResource(R.drawable.light_off);

        voiceToggleButton = (ImageButton) findRootViewById(R.id.action_closeVoice);
        chartToggleButton = (ImageButton) findRootViewById(R.id.action_closeChart);
        voiceToggleButton.setOnClickListener(this);
        chartToggleButton.setOnClickListener(this);

        View btnAd = findRootViewById(R.id.action_ad);
        View btnHelp = findRootViewById(R.id.action_help);
        View btnMovie = findRootViewById(R.id.action_movie);
        ViewGroup adContainer = (ViewGroup) findRootViewById(R.id.action_float_ad);
        btnHelp.setOnClickListener(this);
        btnMovie.setOnClickListener(this);
        btnAd.setOnClickListener(this);

        findRootViewById(R.id.setting).setOnClickListener(this);

        // When ads are enabled and interstitials are enabled, the manual ad button is hidden. When
        // ads are disabled, the video button is hidden and the float container is filled only if
        // an ad named "tuia" is registered, and hidden otherwise.
        if (CoreHelper.getInstance().isAdsEnabled()){
            if (CoreHelper.getInstance().isInterstitialEnabled() && CoreHelper.getInstance().isAdsEnabled()){
                btnAd.setVisibility(View.GONE);
            }
        }else {
            btnMovie.setVisibility(View.GONE);
            if (AdManager.getInstance().hasAdName("tuia")){
                showFloatAd(adContainer);
            }else {
                adContainer.setVisibility(View.GONE);
            }
        }
        countdownLayout = (LinearLayout) findRootViewById(R.id.countdown);
        countdownLayout.setOnClickListener(this::onCountdownClick);
    }

    private void initDevices() {
        //获得服务
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        initViews();
        //设置资源
        waveView.setMaxRadius(300);
        waveView.setMaxRadiusRate(200);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setColor(Color.WHITE);
        waveView.setInterpolator(new LinearOutSlowInInterpolator());
        // The font is loaded from app assets on each view creation and applied only to the numeric
        // readout.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), digitalFontPath);
        showNumView.setTypeface(font);
        // A missing flash is reported once here, and the flag makes every later toggleTorch call
        // show a toast instead of touching the camera.
        boolean hasLight = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (!hasLight) {
            hasFlash = false;
            ToastUtils.showResToast(getActivity(), R.string.nolight, Toast.LENGTH_SHORT);
        }
        // The icon host delegate fills this container with its own content.
        ViewGroup ttIcon = (ViewGroup) findRootViewById(R.id.llTTIcon);
        AdHostDelegate.getInstance().showIn(ttIcon);
    }

    /**
     * Logged-out users go to login. Logged-in users open the VIP page with the discount extra set
     * to true.
     */
    private void onCountdownClick(View view) {
        if (!CommonApi.getUserManager().isLoggedIn()){
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivity(intent);
            return;
        }
        Intent intent = new Intent(getActivity(), BeComeVipActivity.class);
        intent.putExtra("EXTRA_DISCOUNT",true);
        getActivity().startActivity(intent);

    }

    /**
     * Stopping counts toward the every-fourth interstitial. Starting passes false, which makes
     * startDetection show the login or VIP dialog when no free counts remain.
     */
    private void toggleDetection() {
        if (detecting) {
            stopDetection();
            showInterstitialAd();
        } else {
            startDetection(false);
        }
    }

    /**
     * Tries the video app's URI scheme first, and on ActivityNotFoundException falls back to the
     * web page for the same id.
     */
    private void openYoutube(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + url));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            startActivity(webIntent);
        }
    }

    //开启电磁探测仪
    private void startDetection(boolean showTips) {
        // A second start while detecting returns before any count is spent or any lock is
        // acquired.
        if (detecting){
            return;
        }
        // Checks run in order: a logged-out user with 0 free counts gets the login dialog, and
        // then a non-VIP with 0 gets the VIP or ad dialog. With showTips true, both cases return
        // without a dialog.
        if (!ApiManager.getAccount().isLoggedIn() && preferences.getInt("KEY_TEST_FREE_COUNT", 2) == 0) {
            if (!showTips) {
                showLoginTipDialog();
            }
            return;
        }
        if (!ApiManager.getAccount().isVip() && preferences.getInt("KEY_TEST_FREE_COUNT", 2) == 0) {
            if (!showTips) {
                showVipOrAdDialog();
            }
            return;
        }
        // With the light setting on and the torch off, a permission request runs; the grant
        // callback turns the torch on in parallel with detection starting.
        if (lightEnabled && torchOff) {
            Map<String ,String> params = new HashMap<>();
            params.put(Manifest.permission.CAMERA, getString(R.string.desc_camera_light) + "<br/>");
            requestCameraPermission(params, true);
        }
        // The wake lock is created once, tagged with the class name, and keeps the CPU running and
        // wakes the device while detection is on.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getCanonicalName());
        }
        wakeLock.acquire();
        // 注册传感器监听
        // 参数1：创建的传感器监听器; 参数2：需要监听的传感器类型;
        // 参数3：传感器报告数据的延时 ;
        sensorManager.registerListener(MainFragment.this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);//UI模式
        electButton.setImageResource(R.drawable.btn_metal_on);
        waveView.start();

        // Set only after registration and UI updates, so stopDetection treats a start that
        // returned early as not running.
        detecting = true;
        openView.setText(R.string.close_frequency);
        // One free count is spent per start for non-VIP users. For example, 2 becomes 1 and the
        // label shows 1; a logged-out user therefore gets as many starts as the stored count
        // allows.
        if (!ApiManager.getAccount().isVip()) {
            preferences.edit().putInt("KEY_TEST_FREE_COUNT", preferences.getInt("KEY_TEST_FREE_COUNT", 2) - 1).apply();
            testCountView.setText(getString(R.string.residue_test_count, preferences.getInt("KEY_TEST_FREE_COUNT", 2)));
        }
    }

    /**
     * Public so the host can stop detection. The label reset and torch shutdown run even when not
     * detecting, which onStop relies on; everything after the flag check undoes startDetection.
     */
    public void stopDetection() {
        openView.setText(R.string.open_frequency);
        if (!torchOff) {
            toggleTorch();
        }
        if (!detecting) {
            return;
        }
        // Unregistering first stops further events, so the gauge reset below is not overwritten by
        // a late reading.
        sensorManager.unregisterListener(this);
        electButton.setImageResource(R.drawable.btn_metal_off);
        dashboardView.setRealTimeValue(0);
        showNumView.setTextColor(getResources().getColor(R.color.white));
        showNumView.setText("0");
        waveView.stop();
        detecting = false;
        if (null != alarmPlayer)
            alarmPlayer.pause();
        // Released only here, matching the single acquire in startDetection through the detecting
        // flag.
        if (null != wakeLock)
            wakeLock.release();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the system write-settings screen; on API 23 and above, the
        // stored timeout is applied only if the permission is now granted.
        if (requestCode == writeSettingsRequestCode &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {//有了权限，具体的动作
                Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, standTime);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // The light button always goes through the permission request, whose callback toggles the
        // torch.
        if (view.getId() == R.id.btn_main_light) {
            Map<String ,String> params = new HashMap<>();
            params.put(Manifest.permission.CAMERA, getString(R.string.desc_camera_light) + "<br/>");
            requestCameraPermission(params, true);
        } else if (view.getId() == R.id.btn_main_elect) {
            toggleDetection();

        } else if (view.getId() == R.id.setting) {
            startActivity(new Intent(getActivity(), SettingActivity.class));
        } else if (view.getId() == R.id.action_ad) {
            AdManager.getInstance().showAd(getActivity(), "interstitial");
        } else if (view.getId() == R.id.action_help) {
            startActivity(new Intent(getActivity(), HelpActivity.class));
        } else if (view.getId() == R.id.action_movie) {
            // Fixed video id opened through openYoutube.
            openYoutube("ufcycG6cCbQ");
        } else if (view.getId() == R.id.user_head || view.getId() == R.id.user_name) {
            // The profile opens only when checkLogin returns true.
            if (ApiManager.getAccount().checkLogin(getActivity())) {
                startActivity(new Intent(getActivity(), UserInfoActivity.class));
            }
        } else if (view.getId() == R.id.become_vip) {
            startActivity(new Intent(getActivity(), BeComeVipActivity.class));
        } else if (view.getId() == R.id.action_closeVoice) {
            // The sound toggle saves "sound_flag", the same key loadPreferences reads. Turning
            // sound off also pauses a playing alarm.
            SharedPreferences.Editor editor = preferences.edit();
            if (soundOn) {
                soundOn = false;
                voiceToggleButton.setImageResource(R.drawable.close_voice);
                if (alarmPlayer != null) {
                    alarmPlayer.pause();
                }
                editor.putBoolean("sound_flag", soundOn);
                editor.apply();
            } else {
                soundOn = true;
                voiceToggleButton.setImageResource(R.drawable.open_voice);
                editor.putBoolean("sound_flag", soundOn);
                editor.apply();
            }
        } else if (view.getId() == R.id.action_closeChart) {
            // Chart visibility is kept only in memory; onCreateView sets it to visible each time
            // the view is created.
            if (chartVisible) {
                chartVisible = false;
                chartToggleButton.setImageResource(R.drawable.open_chart);
                findRootViewById(R.id.lineChart).setVisibility(View.GONE);
            } else {
                chartVisible = true;
                chartToggleButton.setImageResource(R.drawable.close_chart);
                findRootViewById(R.id.lineChart).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * rootView must be inflated before initDevices looks up views, and preferences must be loaded
     * before refreshUserInfo reads the free count.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The preferences are loaded here, before initDevices, because later steps read them.
        rootView = inflater.inflate(R.layout.frag_main, container, false);
        preferences = getActivity().getSharedPreferences("metaldec", Context.MODE_PRIVATE);
        initDevices();
        // Four registrations share one receiver; onDestroyView removes it from the local
        // broadcaster and the event bus.
        LocalBroadcastUtils.registerWarmLimitReceiver(updateReceiver);
        EventBus.register(updateReceiver);
        LocalBroadcastUtils.registerReceiver(updateReceiver, new IntentFilter("ACTION_HIDDEN_COUNT_DOWN_VIEW"));
        LocalBroadcastUtils.registerReceiver(updateReceiver, new IntentFilter("ACTION_UPDATE_COUNTDOWN"));
        // Renders the locally known user at once; the server refresh re-renders it if the
        // refreshed user arrives with code 0.
        refreshUserInfo();
        refreshUserInfoFromServer();
        // The chart's maximum is the gauge maximum, so the settings are read first.
        loadPreferences();
        initChart();
        chartVisible = true;
        // Hands the countdown layout to the shared dialog manager to load its configuration.
        CommonDialogManager.getInstance().loadConfig(getActivity(),countdownLayout);
        return rootView;
    }


    /**
     * The adController and the alarm player are released here and the countdown cancelled so it no
     * longer updates this fragment's layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adController != null) {
            adController.destroy();
        }
        // playAlarm creates the player again when it is needed.
        if (alarmPlayer != null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
        // 解注册广播接收器
        LocalBroadcastUtils.unregisterReceiver(updateReceiver);
        EventBus.unregister(updateReceiver);
        CommonDialogManager.getInstance().cancelCountDown();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * The torch is turned off whenever the fragment leaves the foreground; detection itself
     * continues until onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adController != null) {
            adController.pause();
        }
        if (!torchOff) {
            toggleTorch();
        }
    }

    /**
     * Only forwards to super; torch permission results arrive through the activity callback in
     * requestCameraPermission.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adController != null) {
            adController.resume();
        }
    }

    /**
     * Counts events since the last chart point and is reset to 0 each time it reaches 5.
     */
    int sensorEventCount = 0;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Holds the fragment's monitor while the shared arrays are overwritten and read.
        synchronized (this) {
            sensorValues = sensorEvent.values.clone();// 通过监听器获得数据
            //设置绝对值
            sensorIntValues[0] = toAbsInt(sensorValues[0]);
            sensorIntValues[1] = toAbsInt(sensorValues[1]);
            sensorIntValues[2] = toAbsInt(sensorValues[2]);
            //获取最大值与平均值
            int largest = ArrayStats.max(sensorIntValues);
            int average = ArrayStats.trimmedAverage(sensorIntValues);
            int readNum = largest + average;
            // Three-digit readings use a smaller text size so they fit: 120 is drawn at size 50,
            // 99 at size 80.
            if (readNum >= 100) {
                showNumView.setTextSize(50);
            } else {
                showNumView.setTextSize(80);
            }
            showNumView.setText(readNum + "");
            //每5次读数向图表添加一个点
            sensorEventCount++;
            if (sensorEventCount == 5) {
                if (lineChart != null) {
                    if (readNum > dashMax) {
                        lineChart.addValue(dashMax);
                    } else {
                        lineChart.addValue(readNum);
                    }
                }
                sensorEventCount = 0;
            }

            //超过仪表盘上限时刷新到最大值
            if (readNum > dashMax) {
                dashboardView.setRealTimeValue(dashMax);
            } else {
                dashboardView.setRealTimeValue(readNum);
            }
            // Strictly above the limit: faster wave, warning color, and vibration and alarm if
            // enabled. At or below the limit the alarm is paused, so it sounds only while readings
            // stay high.
            if (readNum > warmLimit) {
                waveView.setSpeed(500);
                waveView.setDuration(4000);
                showNumView.setTextColor(getResources().getColor(R.color.warm_limit));
                if (shakeEnabled) {
                    vibrate();
                }
                Logger.log("mira sound_flag:" + soundOn);
                if (soundOn) {
                    playAlarm();
                }
            } else {
                waveView.setSpeed(1000);
                waveView.setDuration(6000);
                showNumView.setTextColor(getResources().getColor(R.color.white));
                if (alarmPlayer != null) {
                    alarmPlayer.pause();
                }
            }
            // Above the dashboard maximum the wave runs fastest.
            if (readNum > dashMax) {
                // Because this runs after the warning branch, it replaces that branch's wave speed
                // and duration for any reading above the gauge maximum.
                waveView.setSpeed(250);
                waveView.setDuration(2000);
            }
            // Only the text is capped at 999; the gauge and chart already used their own cap, and
            // the color and alarm used the uncapped reading.
            if (readNum > 999) {
                showNumView.setText(999 + "");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads settings each time the fragment becomes visible, so changes made while it was
        // stopped take effect before detection can start.
        loadPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopDetection();
        // Resets the button image even when detection was not running, since stopDetection only
        // does that when it was.
        electButton.setImageResource(R.drawable.btn_metal_off);
    }

    /**
     * Defaults: sound on, light off, limit 55, gauge maximum 210, vibration on, 60000 ms timeout.
     * It touches views, so it may only run after initViews.
     */
    public void loadPreferences() {
        soundOn = preferences.getBoolean("sound_flag", true);
        lightEnabled = preferences.getBoolean("light_flag", false);
        warmLimit = preferences.getInt("warm_limit", 55);
        dashMax = preferences.getInt("dash_max", 210);
        shakeEnabled = preferences.getBoolean("shake_flag", true);
        standTime = preferences.getInt("stand_time", 60 * 1000);
        if (soundOn) {
            voiceToggleButton.setImageResource(R.drawable.open_voice);
        } else {
            voiceToggleButton.setImageResource(R.drawable.close_voice);
        }
        // The gauge is redrawn with the new maximum and a fixed start angle of 210.
        dashboardView.setMaxValue(dashMax);
        dashboardView.setStartAngle(210);
        dashboardView.invalidate();
    }

    /**
     * Takes the absolute value and truncates toward zero; for example, -45.8 becomes 45.8 and then
     * 45.
     */
    public int toAbsInt(float value) {
        return (int) Math.abs(value);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void toggleTorch() {
        // Without a flash, every call only shows a toast and torchOff stays true.
        if (hasFlash) {
            if (torchOff) {
                try {
                    // API 23 and above switches camera id "0" through CameraManager; older
                    // versions open the legacy camera, set torch mode and start a preview, keeping
                    // the camera for release when switching off.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        try {
                            cameraManager.setTorchMode("0", true);
                        } catch (CameraAccessException e) {
                            // Handled as a failure below: the torch stays marked off.
                            throw new RuntimeException(e);
                        }
                    } else {
                        camera = Camera.open();
                        Camera.Parameters parameters = camera.getParameters();
                        String flashMode = parameters.getFlashMode();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();
                    }

                    // The on state is recorded only after switching succeeds; any
                    // RuntimeException, including the wrapped access error, leaves the torch
                    // marked off with an error toast.
                    lightButton.setImageResource(R.drawable.light_on);
                    torchOff = false;
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                    lightButton.setImageResource(R.drawable.light_off);
                    ToastUtils.showToast(getActivity(), getString(R.string.openlighterror), Toast.LENGTH_SHORT);
                }
            } else {

                // Switching off is marked done whether or not it succeeds: API 23 and above only
                // logs errors, while older versions stop and release the camera opened when
                // switching on.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    try {
                        cameraManager.setTorchMode("0", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    camera.stopPreview();
                    camera.release();
                }
                lightButton.setImageResource(R.drawable.light_off);
                torchOff = true;
            }
        } else {
            // Reached only when initDevices found no flash feature.
            ToastUtils.showToast(getActivity(), getString(R.string.nolight), Toast.LENGTH_SHORT);
        }
    }
}
