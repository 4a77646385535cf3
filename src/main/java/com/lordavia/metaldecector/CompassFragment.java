/*
 * Shows a compass needle and a heading readout driven by sensor callbacks, plus an optional
 * latitude/longitude line gated by a free-use counter, login, VIP status or a rewarded ad. Sensor
 * readings arrive in onResult, which redraws the direction letters and digit images through
 * updateDirection and queues the angle on the handler, so rotateCompass runs outside the callback
 * and chains animations toward the latest targetAngle. The location button checks GPS, the counter
 * in prefs and the account, then requestLocation asks for fine-location permission through
 * MainActivity. After a grant, loadLastLocation picks the best last-known fix, subscribes
 * locationListener and decrements the counter. onCreateView must run before any click or sensor
 * result, since it sets rootView, the views, locationManager and prefs; the sensor is registered
 * in onResume and unregistered in onPause and onDestroy.
 */
package com.lordavia.metaldecector;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lordavia.ad.AdController;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.base.AbstractAd;
import com.lordavia.ad.base.InterstitialAd;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.commonui.account.act.LoginActivity;
import com.lordavia.commonui.dialog.AdProgressDialog;
import com.lordavia.commonui.vip.act.BeComeVipActivity;
import com.lordavia.core.component.AdBaseActivity;
import com.lordavia.core.utils.UiUtils;
import com.lordavia.metaldecector.dsensor.SensorReading;
import com.lordavia.metaldecector.dsensor.SensorHelper;
import com.lordavia.metaldecector.dsensor.interfaces.DataCallback;
import com.lordavia.metaldecector.net.ApiManager;
import com.lordavia.metaldecector.utils.ShakeDetector;
import com.lordavia.metaldetector.cn.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 指南针功能实现类
 */
public class CompassFragment extends Fragment implements DataCallback {


    /**
     * Preferences file "metaldec", set in onCreateView; holds KEY_FIRST_GET_LOCATION, the count of
     * free location fetches left, always read with a default of 1.
     */
    private SharedPreferences prefs;
    private View rootView;
    private TextView locationText;
    private TextView locationButton;
    private ImageView compassPointer;  //指南针指针
    private LocationManager locationManager;
    private LinearLayout directionLayout;   //指南方向布局
    private LinearLayout angleLayout; // xx°布局
    /**
     * Set once in onCreateView; selects the _cn direction images and the east/west-first letter
     * order in updateDirection.
     */
    private boolean isChineseLocale;
     /**
      * Host passed to the constructor; used for view creation, resources, the location service and
      * permission checks, while the ad and dialog code uses getActivity() instead.
      */
     Activity activity;
    /**
     * Set by the loading dialog's cancel listener and cleared at each showRewardAd call; a loaded
     * ad is not shown once it is set.
     */
    private boolean adCancelled;
    /**
     * Both tip dialogs are built on first use and then reused, so their click listeners are
     * attached only once.
     */
    private AlertDialog tipDialog;
    private AlertDialog loginTipDialog;
    private AdProgressDialog loadingDialog;

    public CompassFragment(Activity activity) {
        this.activity = activity;
    }

    /**
     * Animates the pointer from currentAngle to `to`, both negated so the dial turns against the
     * heading. currentAngle is set to the destination before the animation runs, so the end
     * listener can compare it with targetAngle and chain another rotation if readings moved on.
     * Requests that arrive while an animation runs are dropped here and picked up by that
     * chaining.
     */
    private void rotateCompass(int to) {
        //防止重入可能进入动画结束处理器导致的重入
        if (rotateAnimation != null && !rotateAnimation.hasEnded()) {
            return;
        }
        if (currentAngle == to) {
            return;
        }
        // The pivot is the pointer's own centre, 0.5 of its width and height.
        rotateAnimation = new RotateAnimation(-currentAngle, -to, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //如果传感器数据再动画过程中有更新，将角度继续缓动到最新目标
                if (currentAngle != (int) targetAngle) {
                    rotateCompass((int) targetAngle);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        //如果距离较小的话就降低动画时间，平均为3秒一圈
        long duration = (long) Math.abs(to - currentAngle) * 3000 / 360;
        // Short turns get a floor: 20° gives 166 ms and becomes 300, 45° gives 375 ms and becomes
        // 500 (anything from 300 to 499 becomes 500), while 90° keeps its 750 ms.
        if (duration < 300) {
            duration = 300;
        } else if (duration < 500) {
            duration = 500;
        }

        rotateAnimation.setDuration(duration);
        // Updated before the animation ends; onAnimationEnd relies on this to tell whether
        // targetAngle has moved past it.
        currentAngle = to;

        // Keeps the rotated pose after the animation ends, so the next animation, which starts at
        // -currentAngle, continues from where the pointer rests.
        rotateAnimation.setFillAfter(true);
        // The pointer is null until initViews binds it; the angle is still recorded as reached.
        if (compassPointer != null) {
            compassPointer.startAnimation(rotateAnimation);
        }
    }

    /**
     * Shows a progress dialog, loads the "reward" ad strategy into rootView and, when an
     * interstitial loads, shows it unless the progress dialog was cancelled. Earning the reward
     * calls requestLocation directly, bypassing the free-count, login and VIP checks in
     * onLocationButtonClick.
     */
    private void showRewardAd() {
        // Built once; its cancel listener only flags adCancelled and does not stop the ad load.
        if (loadingDialog == null) {
            loadingDialog = new AdProgressDialog(getActivity());
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    adCancelled = true;
                }
            });
        }
        // Reset for each attempt so a cancel from an earlier attempt does not suppress this ad.
        adCancelled = false;
        loadingDialog.show();
        //开始显示插页广告
        AdStrategy strategy = AdManager.getInstance().getStrategy("reward");
        AdController adController = AdFactory.create(strategy);
        adController.setListener(new AdController.AdListener() {
            @Override
            public void onAdLoaded(AbstractAd ad) {
                // Only InterstitialAd results get the reward listener; any other ad type is not
                // handled here.
                if (ad instanceof InterstitialAd) {
                    final InterstitialAd interstitialAd = (InterstitialAd) ad;
                    interstitialAd.setAdController(AdFactory.create(AdManager.getInstance().getStrategy("reward")));
                    ad.addListener(new InterstitialAd.RewardAdListener() {
                        @Override
                        public void onRewarded() {
                            // The reward grants one location request; a successful fix still
                            // decrements the counter in loadLastLocation.
                            requestLocation();
                            CommonDialogManager.getInstance().checkDiscount(getActivity(), "ENTRY_AD_REWARD", null);
                        }

                        @Override
                        public void onError(String error) {
                            loadingDialog.dismiss();
                            Toast.makeText(getActivity(), R.string.ad_load_failed, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onShown() {

                        }

                        @Override
                        public void onClosed() {

                        }

                        @Override
                        public void onLoaded() {
                            loadingDialog.dismiss();
                            // The dialog is dismissed in both cases; after a cancel the loaded ad
                            // is simply not shown.
                            if (adCancelled) return;
                            interstitialAd.show(getActivity());
                        }
                    });

                }
            }

            @Override
            public void onAdFailed() {
                Toast.makeText(getActivity(), R.string.ad_load_failed, Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        });
        adController.setTargetActivity(MainActivity.class);
        // The ad is attached to the fragment's root view, which onCreateView must already have
        // inflated.
        adController.showIn((ViewGroup) rootView);
    }

    /**
     * Shown when the free fetches are used up for a logged-in non-VIP account; offers becoming VIP
     * or watching a reward ad.
     */
    private void showVipTipDialog(){
        if(tipDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Sign_In_dialog);
            View layout = View.inflate(getActivity(), R.layout.dialog_test_count_tip, null);
            TextView titleTv = layout.findViewById(R.id.tv_login_title);
            titleTv.setText("获取位置信息次数已用尽");
            layout.findViewById(R.id.tv_tips_bottom).setVisibility(View.GONE);
            layout.findViewById(R.id.iv_title_image).setVisibility(View.VISIBLE);
            builder.setView(layout);
            // Not cancelable, so only the three buttons inside the layout dismiss it.
            builder.setCancelable(false);

            tipDialog = builder.create();

            layout.findViewById(R.id.tv_vip_go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipDialog.dismiss();
                    startActivity(new Intent(getActivity(), BeComeVipActivity.class));
                }
            });
            layout.findViewById(R.id.tv_look_ad).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipDialog.dismiss();
                    showRewardAd();
                }
            });
            layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipDialog.dismiss();
                    CommonDialogManager.getInstance().checkDiscount(getActivity(), "ENTRY_GET_LOCATION", null);
                }
            });
        }
        tipDialog.show();
    }

    /**
     * Shown when the free fetches are used up and no account is logged in; reuses the same layout
     * with its texts replaced, and here the tv_vip_go button opens LoginActivity instead of the
     * VIP screen.
     */
    private void showLoginTipDialog(){
        if(loginTipDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Sign_In_dialog);
            View layout = View.inflate(getActivity(), R.layout.dialog_test_count_tip, null);
            TextView titleTv = layout.findViewById(R.id.tv_login_title);
            TextView desTv = layout.findViewById(R.id.tv_description);
            TextView vipTv = layout.findViewById(R.id.tv_vip_go);
            TextView rewardTv = layout.findViewById(R.id.tv_look_ad);
            TextView bottomTipTv = layout.findViewById(R.id.tv_tips_bottom);
            desTv.setText(R.string.login_get_frequency_tips);
            vipTv.setText(R.string.login_get_frequency);
            rewardTv.setText(R.string.watchad_get_frequency);
            bottomTipTv.setText(R.string.look_ad_compass_count);
            builder.setView(layout);
            builder.setCancelable(false);

            loginTipDialog = builder.create();

            layout.findViewById(R.id.tv_vip_go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginTipDialog.dismiss();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            });
            layout.findViewById(R.id.tv_look_ad).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginTipDialog.dismiss();
                    showRewardAd();
                }
            });
            layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginTipDialog.dismiss();
                }
            });
        }
        loginTipDialog.show();
    }

    //专门指定适合指南动画处理
    int currentAngle;
    private float targetAngle;  //根据传感器方向预计算的最终角度
    /**
     * Animation in flight; rotateCompass refuses to start another until it has ended, and
     * currentAngle holds the angle it ends on.
     */
    RotateAnimation rotateAnimation;
    /**
     * Rebuilds the heading readout for azimuth az in degrees: direction letter images in
     * directionLayout, and digit images plus a degree sign in angleLayout. Both layouts are
     * cleared first, so each call replaces the previous reading.
     */
    private void updateDirection(float az) {
        ImageView northImageView = null;
        ImageView southImageView = null;
        ImageView eastImageView = null;
        ImageView westImageView = null;

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        directionLayout.removeAllViews();
        angleLayout.removeAllViews();

        // North/south and east/west are picked independently, each spanning 135° around its axis:
        // az 45 gives north and east, az 90 east only, az 180 south only. Exact boundaries such as
        // 67.5 match neither north nor south.
        if (az > 112.5 && az < 247.5) {
            southImageView = new ImageView(activity);
            southImageView.setImageResource(isChineseLocale ? R.drawable.s_cn : R.drawable.s);
            southImageView.setLayoutParams(layoutParams);
        } else if (az < 67.5 || az > 292.5) {
            northImageView = new ImageView(activity);
            northImageView.setImageResource(isChineseLocale ? R.drawable.n_cn : R.drawable.n);
            northImageView.setLayoutParams(layoutParams);
        }
        
        if (az > 22.5 && az < 157.5) {
            eastImageView = new ImageView(activity);
            eastImageView.setImageResource(isChineseLocale ? R.drawable.e_cn : R.drawable.e);
            eastImageView.setLayoutParams(layoutParams);
        } else if (az > 202.5 && az < 337.5) {
            westImageView = new ImageView(activity);
            westImageView.setImageResource(isChineseLocale ? R.drawable.w_cn : R.drawable.w);
            westImageView.setLayoutParams(layoutParams);
        }
        
        // The Chinese order puts east/west before south/north (az 45 reads east then north); other
        // locales put north/south first (north then east).
        if (isChineseLocale) {
            if (eastImageView != null) {
                directionLayout.addView(eastImageView);
            }
            if (westImageView != null) {
                directionLayout.addView(westImageView);
            }
            if (southImageView != null) {
                directionLayout.addView(southImageView);
            }
            if (northImageView != null) {
                directionLayout.addView(northImageView);
            }
        } else {
            if (southImageView != null) {
                directionLayout.addView(southImageView);
            }
            if (northImageView != null) {
                directionLayout.addView(northImageView);
            }
            if (eastImageView != null) {
                directionLayout.addView(eastImageView);
            }
            if (westImageView != null) {
                directionLayout.addView(westImageView);
            }
        }

        // Draws the integer part of az digit by digit. For 205 the hundreds digit 2 is drawn and 5
        // remains; hasHundreds then forces the tens digit 0, so it reads 205 rather than 25, while
        // 7 draws a single digit. az must be non-negative and below 1000 for every digit to stay
        // within 0–9.
        boolean hasHundreds = false;
        int angle = (int) az;
        if (angle >= 100) {
            int digit = angle / 100;
            ImageView digitView = createDigitImage(digit);
            angleLayout.addView(digitView);
            angle = angle % 100;
            hasHundreds = true;
        }
        if (angle >= 10 || hasHundreds) {
            int digit = angle / 10;
            ImageView digitView = createDigitImage(digit);
            angleLayout.addView(digitView);
            angle = angle % 10;
        }
        ImageView digitView = createDigitImage(angle);
        angleLayout.addView(digitView);
        ImageView degreeImageView = new ImageView(activity);
        degreeImageView.setImageResource(R.drawable.degree);
        degreeImageView.setLayoutParams(layoutParams);
        angleLayout.addView(degreeImageView);
    }

    /**
     * A null location shows the getting-location text. Otherwise it builds hemisphere-labelled
     * degree/minute/second text, makes the line visible and switches the button to its close
     * label. Negative values are flipped because formatCoordinate needs non-negative input, and 0
     * counts as north or east.
     */
    @SuppressLint("SuspiciousIndentation")
    private void updateLocationText(Location location) {
        if (location == null) {
            locationText.setText(R.string.getting_location);
        } else {
            StringBuilder sb = new StringBuilder();

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            if (latitude >= 0) {
                sb.append(getString(R.string.location_north, formatCoordinate(latitude)));
            } else {
                sb.append(getString(R.string.location_south, formatCoordinate(latitude * -1)));
            }
            sb.append("    ");
            if (longitude >= 0) {
                sb.append(getString(R.string.location_east, formatCoordinate(longitude)));
            } else {
                sb.append(getString(R.string.location_west, formatCoordinate(longitude * -1)));
            }

            locationText.setVisibility(View.VISIBLE);
            locationText.setText(sb.toString());
            locationButton.setText(R.string.close_location);
        }
    }

    /**
     * Requires the host activity to be a MainActivity. Only a grant of ACCESS_FINE_LOCATION leads
     * to loadLastLocation; a denial does nothing here.
     */
    @TargetApi(android.os.Build.VERSION_CODES.M)
    private void requestLocationPermission(Map<String, String> permission) {

        final MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.checkPermissions(1060, permission, new AdBaseActivity.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode, List<String> granted, List<String> denied, boolean hasDeniedNoPrompt) {
                if (granted.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    loadLastLocation();
                }
            }
        });
    }

    //检查定位权限
    private boolean hasLocationPermission() {
        // 6.0以下不需要
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }

        //当前是否有权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both fine and coarse location must be granted; if either is missing, the check
            // reports no permission.
            return false;
        }
        return true;
    }


    /**
     * Shows the error and stops when the GPS provider is off; otherwise asks for fine location,
     * passing its description string as the map value. A null locationManager skips the GPS check.
     */
    private void requestLocation() {
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showLocationError();
            return;
        }
        Map<String, String> permission = new HashMap<>();
        permission.put(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.desc_access_fine_location2) + "<br/>");
        requestLocationPermission(permission);
    }

    private String formatCoordinate(double coordinate) {
        int degrees = (int) coordinate;
        // `seconds` first holds the total seconds of the fraction. `minutes` then gets the whole
        // minutes and `seconds` the leftover seconds. For 31.5 that gives 1800 s, then 30 and 0,
        // shown as 31°30'0". Values are truncated, and the input must be non-negative.
        int seconds = (int) ((coordinate - degrees) * 3600);
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.valueOf(degrees) + "°" + String.valueOf(minutes) + "'" + String.valueOf(seconds) + "\"";
    }

    /**
     * Best fix seen so far; kept across calls, replaced by loadLastLocation when a more accurate
     * fix turns up, and replaced by every listener update.
     */
    private Location lastLocation;

    /**
     * Runs after fine permission is granted. For each enabled provider that has a last-known fix,
     * it subscribes locationListener (2000 ms, 10 m) and keeps the fix with the smallest accuracy
     * radius, so 12 m beats 30 m. Providers without a stored fix get no subscription.
     */
    private void loadLastLocation()  throws SecurityException {

        if (locationManager != null) {
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    locationManager.requestLocationUpdates(provider, 2000, 10, locationListener);
                    if (lastLocation == null || location.getAccuracy() < lastLocation.getAccuracy()) {
                        lastLocation = location;
                    }
                }
            }
            // With no fix at all, the error is shown and the free counter is left unchanged.
            if(lastLocation == null){
                showLocationError();
            }else{
                //更新缓存
                updateLocationText(lastLocation);
                // Each shown fix uses up one free fetch. From the default 1, the first success
                // stores 0, and later clicks go through the login or VIP checks; fetches that are
                // paid for or rewarded keep decrementing it below 0.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("KEY_FIRST_GET_LOCATION", prefs.getInt("KEY_FIRST_GET_LOCATION",1)-1);
                editor.apply();
            }
        }
    }

    //角度的数字图形
    private ImageView createDigitImage(int digit) {
        ImageView digitImage = new ImageView(activity);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // A digit outside 0–9 matches no case and returns an ImageView with no image.
        switch (digit) {
            case 0:
                digitImage.setImageResource(R.drawable.number_0);
                break;
            case 1:
                digitImage.setImageResource(R.drawable.number_1);
                break;
            case 2:
                digitImage.setImageResource(R.drawable.number_2);
                break;
            case 3:
                digitImage.setImageResource(R.drawable.number_3);
                break;
            case 4:
                digitImage.setImageResource(R.drawable.number_4);
                break;
            case 5:
                digitImage.setImageResource(R.drawable.number_5);
                break;
            case 6:
                digitImage.setImageResource(R.drawable.number_6);
                break;
            case 7:
                digitImage.setImageResource(R.drawable.number_7);
                break;
            case 8:
                digitImage.setImageResource(R.drawable.number_8);
                break;
            case 9:
                digitImage.setImageResource(R.drawable.number_9);
                break;
        }
        digitImage.setLayoutParams(layoutParams);
        return digitImage;
    }

    /**
     * Binds the views used later from rootView, so it must run after inflation in onCreateView; it
     * also wires the location button.
     */
    private void initViews() {

        locationText = rootView.findViewById(R.id.textview_location);
        TextView notificationText = rootView.findViewById(R.id.tv_notification);
        locationButton = rootView.findViewById(R.id.tv_getLocation);

        directionLayout = rootView.findViewById(R.id.layout_direction);
        angleLayout = rootView.findViewById(R.id.layout_angle);
        RelativeLayout adjustLayout = rootView.findViewById(R.id.layout_adjust);
        ImageView tutorialImg = rootView.findViewById(R.id.img_tutorial);
        compassPointer = rootView.findViewById(R.id.compass_pointer);

        locationButton.setOnClickListener(this::onLocationButtonClick);
    }

    private void initLocationManager() {
        // This location service is used by the GPS checks, by loadLastLocation and by onDestroy.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);//设置为最大精度
        criteria.setAltitudeRequired(false);//不要求海拔信息
        criteria.setBearingRequired(false); //不要求方位信息
        criteria.setCostAllowed(true); //是否允许付费
        criteria.setPowerRequirement(Criteria.POWER_LOW); //对电量要求
        //shake sensor
        new ShakeDetector(activity);
    }


    /**
     * Checks GPS first, then toggles. A visible location line is hidden. A hidden one is fetched
     * while free fetches remain (counter above 0, default 1); otherwise login and then VIP are
     * required, and the matching dialog is shown when either is missing.
     */
    private void onLocationButtonClick(View view) {

        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showLocationError();
            return;
        }

        //隐藏或者显示地理位置栏
        if (locationText.getVisibility() == View.VISIBLE) {
            locationText.setVisibility(View.INVISIBLE);
            locationButton.setText(R.string.get_location);
        } else {
            if(prefs.getInt("KEY_FIRST_GET_LOCATION", 1)>0){
                requestLocation();
            }else {
                if (!ApiManager.getAccount().isLoggedIn()) {
                    showLoginTipDialog();
                    return;
                }
                if (ApiManager.getAccount().isVip()) {
                    //vip用户不检查
                    requestLocation();
                } else {
                    showVipTipDialog();
                }
            }
        }
    }

    /**
     * Subscribed per provider in loadLastLocation and removed in onDestroy.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // 0 表示定位服务不可用
            if (status != 0) {
                // A non-zero status still needs both location permissions and a stored fix before
                // the text is refreshed.
                if (!hasLocationPermission()) {
                    showLocationError();
                    return;
                }
                if (lastLocation != null) {
                    updateLocationText(lastLocation);
                } else {
                    showLocationError();
                }
            } else {
                showLocationError();
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // The fix is stored even while the line is hidden, so the next shown fix is current.
            // The text is refreshed only when visible, because updateLocationText would make it
            // visible again.
            lastLocation = location;
            if (locationText.getVisibility() == View.VISIBLE) {
                updateLocationText(location);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Drops any angle message still queued, so the handler processes only the newest reading
     * instead of a backlog of rotations.
     */
    private void postAngle(float angle) {

        handler.removeMessages(HANDLER_AZIMUTH_COMPASS_ANGLE);
        Message msg = handler.obtainMessage(HANDLER_AZIMUTH_COMPASS_ANGLE, new Float(angle));
        handler.sendMessage(msg);
    }

    private static final int HANDLER_AZIMUTH_COMPASS_ANGLE = 0;
    private static final int HANDLER_RUNNABLE = 1;

    /**
     * Message 0 carries a Float angle for rotateCompass; message 1 carries a Runnable that is run
     * on the handler's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_AZIMUTH_COMPASS_ANGLE: {
                    float angle = ((Float) msg.obj).floatValue();
                    rotateCompass((int) angle);
                }
                break;
                case HANDLER_RUNNABLE: {
                    ((Runnable) msg.obj).run();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Puts the button into its cannot-locate label and shows the check_location toast.
     */
    private void showLocationError(){
        locationButton.setText(R.string.cannot_get_location);
        Toast.makeText(activity, activity.getString(R.string.check_location), Toast.LENGTH_SHORT).show();
    }

    public void startSensor() {
        // Registers this fragment as the DataCallback for 3D-compass readings, which then arrive
        // in onResult.
        SensorHelper.register(activity, SensorHelper.TYPE_3D_COMPASS, this);
    }

    public void stopSensor() {
        SensorHelper.unregister();
    }

    /**
     * When sensorType is 2097152, values[0] is used directly as degrees; otherwise it is treated
     * as radians and converted with toDegrees. The text readout is updated first, then the angle
     * is queued for the needle and stored as targetAngle for chained animations.
     */
    @Override
    public void onResult(SensorReading sensorEvent) {
        if (sensorEvent.sensorType == 2097152) {
            //根据度量情况更新界面,方向角
            float direction = Math.round(sensorEvent.values[0]);
            updateDirection(direction);
        } else {
            int orientationIntValue = (int) Math.round(Math
                    .toDegrees(sensorEvent.values[0]));
            //负数转换为正数
            if (orientationIntValue < 0) {
                // -90 becomes 270, and -360 becomes 360 and then 0 through the modulo.
                orientationIntValue = 360 + orientationIntValue;
                orientationIntValue = orientationIntValue % 360;
            }
            if (directionLayout != null) {
                updateDirection(orientationIntValue);
            }
        }
        //更新指针
        float angle = sensorEvent.sensorType == 2097152 ? sensorEvent.values[0]
                : (float) Math.toDegrees(sensorEvent.values[0]);
        // The needle angle here is not rounded or normalised and may be negative; rotateCompass
        // truncates it to an int.
        postAngle(angle);
        targetAngle = angle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView and isChineseLocale must be set before initViews and before any updateDirection
        // call.
        rootView = inflater.inflate(R.layout.frag_compass, container, false);
        isChineseLocale = UiUtils.isChinese(activity);

        initViews();
        initLocationManager();
        // prefs is set after the views but before any click can read it.
        prefs = getActivity().getSharedPreferences("metaldec", Context.MODE_PRIVATE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the sensor and the location updates subscribed in loadLastLocation, so neither
        // outlives the fragment.
        stopSensor();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sensor readings stop whenever the fragment pauses.
        stopSensor();
    }

    /**
     * onPause stops the sensor (a permission dialog, an ad, another screen), so a visible compass
     * starts it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            startSensor();
        }
    }
}
