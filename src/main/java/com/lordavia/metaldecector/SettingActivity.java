/*
 * Presents the metal detector's settings screen and keeps each choice in the "metaldec"
 * preferences file. Three switches write boolean flags directly, while the warning limit, the dial
 * maximum and the screen-off timeout are edited in pop-up dialogs that are built once in onCreate
 * and reused. Row clicks and timeout options all go through the single onClick handler, which
 * opens the right dialog, applies a timeout, or launches market, feedback, account, mail and
 * web-page actions. Closing the limit or maximum dialog advances a counter that shows an
 * interstitial ad every third time, and an ad is placed in the page when its strategy allows.
 * onCreate builds views before dialogs and listeners, and assigns prefs only after both, so every
 * handler that reads prefs runs later.
 */
package com.lordavia.metaldecector;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.lordavia.ad.AdController;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.common.PayManager;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.commonui.account.act.UserInfoActivity;
import com.lordavia.core.helper.CoreHelper;
import com.lordavia.core.utils.CoreUtils;
import com.lordavia.metaldecector.net.ApiManager;
import com.lordavia.metaldecector.utils.InterstitialAdHelper;
import com.lordavia.metaldecector.view.MySeekBar;
import com.lordavia.metaldetector.cn.R;
import com.lordavia.userdatacollection.core.ConsentManager;
import com.lordavia.userdatacollection.core.DataCollectionService;
import com.lordavia.userdatacollection.core.consent.ConsentCallback;
import com.lordavia.userdatacollection.core.consent.ConsentInfo;
import com.lordavia.userdatacollection.core.impl.PrivacyPolicyManager;
import com.lordavia.userdatacollection.core.utils.WebViewActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private AdController adController;
    private ConsentInfo consentInfo;
    /**
     * Text entry inside the warning-limit dialog; it is emptied on every dismissal and refilled
     * with the stored value each time the row is tapped.
     */
    private EditText warmLimitEdit;
    private TextView warmLimitView;
    private TextView dashMaxView;
    private TextView standTimeView;
    private DialogPlus warmLimitDialog;
    private DialogPlus maxDialog;
    private DialogPlus standTimeDialog;
    /**
     * Seek bar in the maximum dialog; its progress is the dial maximum divided by ten.
     */
    private MySeekBar maxSeekBar;
    private TextView shareView;
    private TextView opinionsView;
    private TextView downloadProView;
    private TextView couponView;
    private TextView appsView;
    private SwitchCompat shakeSwitch;
    private SwitchCompat soundSwitch;
    private SwitchCompat lightSwitch;
    private SwitchCompat personalizeSwitch;
    /**
     * Warning limit re-read from prefs on every onClick, 55 when nothing is stored.
     */
    private int warmLimit;
    /**
     * Handle to the "metaldec" preferences file; it is assigned near the end of onCreate, so only
     * click and switch handlers that run after that may read it.
     */
    private SharedPreferences prefs;
    /**
     * Dial maximum, read only when the maximum row is tapped; 210 when unset.
     */
    private int dashMax;
    /**
     * View id of the saved timeout option's radio image, stored as a raw id under "stand_time_id".
     */
    private int standTimeId;
    private boolean shakeFlag;
    /**
     * Supplies the user agreement and privacy policy addresses opened from onClick.
     */
    private final DataCollectionService urlProvider = new PrivacyPolicyManager();

    /**
     * Runs last in onCreate, after prefs exists; the consent request it starts decides whether the
     * switch stays on screen.
     */
    private void setupPersonalizeSwitch() {
        personalizeSwitch = findViewById(R.id.switch_personalize);
        personalizeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (consentInfo == null) return;
        });
        checkPersonalizeConsent();
    }


    /**
     * Each dialog is created once here and only shown later from onClick, so this must run before
     * any row can be tapped.
     */
    private void setupLimitDialogs() {
        setupWarmLimitDialog();
        setupMaxDialog();
        setupStandTimeDialog();
    }

    private void setupWarmLimitDialog() {
        ViewHolder warmLimitHolder = new ViewHolder(R.layout.setting_warmlimit);
        warmLimitDialog = DialogPlus.newDialog(this)
                .setContentHolder(warmLimitHolder)
                .setGravity(Gravity.CENTER)
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        // Emptying the field on dismissal means an unsaved entry never carries
                        // over; onClick refills it with the saved limit after showing the dialog.
                        warmLimitEdit.setText("");
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // getCurrentFocus returns null when nothing in the window holds focus, and
                        // then there is no window token to hide the keyboard from.
                        if (getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                })
                .setFooter(R.layout.foot_setting)
                .create();
        warmLimitEdit = warmLimitDialog.getHolderView().findViewById(R.id.edit_setting_warmlimit);
        warmLimitDialog.getFooterView().findViewById(R.id.btn_sure_limit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                try {
                    int limit;
                    // An empty entry saves the default limit 55. Non-numeric or out-of-range text
                    // makes parseInt throw; the catch prints it, nothing is saved, and the dialog
                    // still closes below.
                    if (warmLimitEdit.getText().toString().equals("")) {
                        limit = 55;
                    } else {
                        limit = Integer.parseInt(warmLimitEdit.getText().toString());
                    }
                    prefsEditor.putInt("warm_limit", limit);
                    prefsEditor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both buttons close the dialog and call maybeShowInterstitialAd, so the ad
                // counter advances whether the user confirms or cancels.
                warmLimitDialog.dismiss();
                maybeShowInterstitialAd();
            }
        });
        warmLimitDialog.getFooterView().findViewById(R.id.btn_cancel_limit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                warmLimitEdit.setText("");
                warmLimitDialog.dismiss();
                maybeShowInterstitialAd();
            }
        });
    }

    private void setupMaxDialog() {
        ViewHolder maxHolder = new ViewHolder(R.layout.setting_max);
        maxDialog = DialogPlus.newDialog(this)
                .setContentHolder(maxHolder)
                .setGravity(Gravity.CENTER)
                .setFooter(R.layout.foot_setting)
                .create();
        maxSeekBar = maxDialog.getHolderView().findViewById(R.id.my_seekbar);
        maxDialog.getFooterView().findViewById(R.id.btn_sure_limit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // Progress is stored times ten: progress 21 saves 210. onClick divides by ten when
                // reopening, so a stored 215 would reopen at 21 and be saved back as 210.
                int maxLimit = maxSeekBar.getProgress() * 10;
                prefsEditor.putInt("dash_max", maxLimit);
                prefsEditor.apply();
                maxDialog.dismiss();
                maybeShowInterstitialAd();
            }
        });
        maxDialog.getFooterView().findViewById(R.id.btn_cancel_limit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                maxDialog.dismiss();
                maybeShowInterstitialAd();
            }
        });
    }

    /**
     * Binds the toolbar and setting rows and decides which optional rows appear; it runs before
     * the dialogs and listeners in onCreate because they attach to these views.
     */
    private void initViews() {
        Toolbar settingToolbar = findViewById(R.id.toolbar_setting);
        settingToolbar.setTitle(R.string.setting);
        settingToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(settingToolbar);
        settingToolbar.setNavigationIcon(R.drawable.icon_back);
        settingToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        soundSwitch = findViewById(R.id.toggleButton_sound);
        shakeSwitch = findViewById(R.id.toggleButton_shake);
        lightSwitch = findViewById(R.id.toggleButton_light);
        warmLimitView = findViewById(R.id.tv_setting_Warmlimit);
        dashMaxView = findViewById(R.id.tv_dash_max);
        standTimeView = findViewById(R.id.tv_standtime);
        shareView = findViewById(R.id.tv_share);
        opinionsView = findViewById(R.id.tv_opinions);
        downloadProView = findViewById(R.id.tv_downloadpro);
        couponView = findViewById(R.id.tv_getcoupon);
        appsView = findViewById(R.id.tv_getapps);
        // The pro-download row stays only when promotion is enabled and a market is present; the
        // apps row needs only a market.
        if (!CoreHelper.getInstance().isProPromotionEnabled() || !CoreHelper.getInstance().isMarketAvailable()) {
            downloadProView.setVisibility(View.GONE);
        }
        if (!CoreHelper.getInstance().isMarketAvailable()) {
            appsView.setVisibility(View.GONE);
        }
        // The update-check row is shown and wired to onClick only here, so when checks are
        // disabled it keeps its layout visibility and gets no listener.
        if (CoreHelper.getInstance().isUpdateCheckEnabled()) {
            TextView updateCheckView = findViewById(R.id.tv_update_check);
            updateCheckView.setVisibility(View.VISIBLE);
            updateCheckView.setOnClickListener(this);
        }
    }

    private void initAds() {
        loadSettingAd();
    }

    /**
     * The five option rows route to onClick, which applies the chosen timeout and closes the
     * dialog; this cancel button closes it without touching the ad counter.
     */
    private void setupStandTimeDialog() {
        ViewHolder holder = new ViewHolder(R.layout.setting_standtime);
        standTimeDialog = DialogPlus.newDialog(this)
                .setContentHolder(holder)
                .setGravity(Gravity.CENTER)
                .setFooter(R.layout.foott_setting_stand)
                .create();
        standTimeDialog.getHolderView().findViewById(R.id.stand_time1).setOnClickListener(this);
        standTimeDialog.getHolderView().findViewById(R.id.stand_time2).setOnClickListener(this);
        standTimeDialog.getHolderView().findViewById(R.id.stand_time3).setOnClickListener(this);
        standTimeDialog.getHolderView().findViewById(R.id.stand_time4).setOnClickListener(this);
        standTimeDialog.getHolderView().findViewById(R.id.stand_time5).setOnClickListener(this);

        standTimeDialog.getFooterView().findViewById(R.id.btn_setting_shake_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                standTimeDialog.dismiss();
            }
        });
    }

    /**
     * The consent dialog is forced each time the screen is created; a failed request hides the
     * personalization switch.
     */
    private void checkPersonalizeConsent() {
        ConsentManager.getInstance().showConsentDialogForced(this, new ConsentCallback() {
            @Override
            public void onSuccess(ConsentInfo consentInfo) {
                // a successful result ends in a NullPointerException
                throw null;
            }

            @Override
            public void onFail(String msg) {
                personalizeSwitch.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Takes the timeout in milliseconds, e.g. 30000 for the 30 s option, writes it to the system
     * setting and mirrors it in prefs under "stand_time".
     */
    private void setScreenOffTimeout(int time) {
        try {
            // The read throws SettingNotFoundException when the system has no value, and the write
            // SecurityException without the write-settings grant. In both cases the write and the
            // "stand_time" save are skipped.
            Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, time);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("stand_time", time);
            prefsEditor.apply();
        } catch (Settings.SettingNotFoundException exc) {
            exc.printStackTrace();
        } catch (SecurityException exc) {
            Toast.makeText(this, R.string.request_permissions, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ad-free accounts return before the counter is touched, so for them neither the ad nor the
     * count changes.
     */
    private void maybeShowInterstitialAd() {
        if (ApiManager.getAccount().isAdFree()) {
            return;
        }
        // The counter lives in its own preferences file, apart from "metaldec". Calls that read 0
        // or 1 only increment it; the call that reads 2 shows the ad and resets to 0, so the ad
        // appears on every third call.
        SharedPreferences preferences = getSharedPreferences("SHOW_INTERSTITIAL_AD_PER3TIMES_KEY", MODE_PRIVATE);
        if (preferences.getInt("SHOW_INTERSTITIAL_AD_PER3TIMES_KEY", 0) >= 2) {
            AdManager.getInstance().showAdNow(this, "interstitial", InterstitialAdHelper.createInterstitialListener(this));
            preferences.edit().putInt("SHOW_INTERSTITIAL_AD_PER3TIMES_KEY", 0).apply();
        } else {
            preferences.edit().putInt("SHOW_INTERSTITIAL_AD_PER3TIMES_KEY", preferences.getInt("SHOW_INTERSTITIAL_AD_PER3TIMES_KEY", 0) + 1).apply();
        }
    }

    //加载设置页广告
    private void loadSettingAd() {
        // Ad-free accounts and builds with ads disabled return before the container is looked up,
        // leaving its layout visibility; only a missing or non-showing "setting_page" strategy
        // hides it explicitly.
        if (ApiManager.getAccount().isAdFree()) {
            return;
        }
        if (!MyApplication.isAdEnabled()) {
            return;
        }
        ViewGroup settingContainer = findViewById(R.id.setting_ads);
        AdStrategy strategy = AdManager.getInstance().getStrategy("setting_page");
        if (strategy == null || !strategy.isShow()) {
            settingContainer.setVisibility(View.GONE);
            return;
        }
        settingContainer.setVisibility(View.VISIBLE);
        // Kept in a field so onDestroy can release it; it stays null whenever this method returns
        // early.
        adController = AdFactory.create(strategy);
        adController.showIn(settingContainer);
    }

    @Override
    public void restartSplash() {
        // Launches SplashActivity with a custom action set on the intent; this activity is not
        // finished, so it stays beneath the splash screen.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The selected screen-timeout option is stored as a view id rather than an index. It is
        // looked up in the dialog's holder view; an id that names no radio there, e.g. one saved by
        // another build, falls back to the default img_time3, the 60 s entry.
        standTimeId = prefs.getInt("stand_time_id", R.id.img_time3);
        View storedView = standTimeDialog.getHolderView().findViewById(standTimeId);
        ImageView standTimeIdImgView = storedView instanceof ImageView ? (ImageView) storedView
                : (ImageView) standTimeDialog.getHolderView().findViewById(R.id.img_time3);
        // Preferences are read and an editor opened on every click, whichever view it came from;
        // only the five timeout options use the editor.
        warmLimit = prefs.getInt("warm_limit", 55);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        switch (v.getId()) {
            case R.id.tv_setting_Warmlimit:
                // The dialog is shown first and then filled, so the field shows the stored limit,
                // e.g. "55" by default, rather than the empty text left by the last dismissal.
                warmLimitDialog.show();
                warmLimitEdit.setText("" + warmLimit);
                break;
            case R.id.tv_dash_max:
                dashMax = prefs.getInt("dash_max", 210);
                maxDialog.show();
                // The default 210 opens the seek bar at progress 21.
                maxSeekBar.setProgress(dashMax / 10);
                break;
            case R.id.tv_standtime:
                standTimeDialog.show();
                // Only the saved option's image is switched to checked; the other images keep
                // whatever drawable the layout or an earlier selection left them.
                standTimeIdImgView.setImageResource(R.drawable.ic_radio_button_checked);
                break;
            case R.id.stand_time1:  //10s
                // Each option unchecks the previously saved image and stores its own image id; the
                // new image is marked checked only the next time the dialog opens. The id is saved
                // even when setScreenOffTimeout could not write the system setting.
                setScreenOffTimeout(10000);
                standTimeIdImgView.setImageResource(R.drawable.ic_radio_button_unchecked);
                prefsEditor.putInt("stand_time_id", R.id.img_time1);
                prefsEditor.apply();
                standTimeDialog.dismiss();
                break;
            case R.id.stand_time2:  //30s
                setScreenOffTimeout(30000);
                standTimeDialog.dismiss();
                standTimeIdImgView.setImageResource(R.drawable.ic_radio_button_unchecked);
                prefsEditor.putInt("stand_time_id", R.id.img_time2);
                // commit writes synchronously and returns a success flag, while apply in the 10 s
                // option writes in the background; both store the same value.
                prefsEditor.commit();
                break;
            case R.id.stand_time3:  //60s
                setScreenOffTimeout(60000);
                standTimeDialog.dismiss();
                standTimeIdImgView.setImageResource(R.drawable.ic_radio_button_unchecked);
                prefsEditor.putInt("stand_time_id", R.id.img_time3);
                prefsEditor.commit();
                break;
            case R.id.stand_time4:  //120s
                setScreenOffTimeout(120000);
                standTimeDialog.dismiss();
                standTimeIdImgView.setImageResource(R.drawable.ic_radio_button_unchecked);
                prefsEditor.putInt("stand_time_id", R.id.img_time4);
                prefsEditor.commit();
                break;
            case R.id.stand_time5: //300s
                setScreenOffTimeout(300000);
                standTimeIdImgView.setImageResource(R.drawable.ic_radio_button_unchecked);
                standTimeDialog.dismiss();
                prefsEditor.putInt("stand_time_id", R.id.img_time5);
                prefsEditor.commit();
                break;
            case R.id.tv_downloadpro:
                CoreHelper.getInstance().openMarket(this, "com.lordavia.metaldetector.pro");
                break;
            case R.id.tv_feedback:
                CommonDialogManager.showFeedbackPopup(this);
                break;
            case R.id.tv_getapps:
                CoreHelper.getInstance().showMoreApps(this, "Example Studio");
                break;
            case R.id.tv_opinions:
                CoreUtils.showOpinions(this);
                break;
            case R.id.business:
                String emailTitle = getString(R.string.business_email, getString(R.string.app_name));
                CoreHelper.getInstance().sendEmail(this, "marketing@company.example", emailTitle, emailTitle, null);
                break;
            case R.id.tv_update_check:
                PayManager.startHuaweiPay(this, true);
                break;
            case R.id.user_info:
                // checkLogin decides whether the account screen opens; when it returns false
                // nothing else happens here.
                if (ApiManager.getAccount().checkLogin(this)) {
                    Intent intent = new Intent(this, UserInfoActivity.class);
                    startActivity(intent);
                }
                break;
            //用户协议和隐私政策
            case R.id.tv_user_agreement:
                // Both legal pages open in the in-app web view at the addresses supplied by
                // urlProvider.
                WebViewActivity.start(this, urlProvider.getUserAgreementUrl(this));
                break;
            case R.id.tv_privacy_policy:
                WebViewActivity.start(this, urlProvider.getPrivacyPolicyUrl(this));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Views must exist before dialogs and listeners attach to them, and initAds looks up the
        // ad container in the inflated layout.
        initViews();
        setupLimitDialogs();
        initAds();

        warmLimitView.setOnClickListener(this);
        dashMaxView.setOnClickListener(this);
        standTimeView.setOnClickListener(this);
        downloadProView.setOnClickListener(SettingActivity.this);
        appsView.setOnClickListener(SettingActivity.this);
        couponView.setOnClickListener(SettingActivity.this);
        opinionsView.setOnClickListener(SettingActivity.this);
        shareView.setOnClickListener(SettingActivity.this);
        findViewById(R.id.tv_user_agreement).setOnClickListener(this);
        findViewById(R.id.tv_privacy_policy).setOnClickListener(this);
        findViewById(R.id.user_info).setOnClickListener(this);

        // prefs is set only here, after the dialogs and listeners are built; their handlers read
        // it only when the user acts, which keeps this order valid.
        prefs = getSharedPreferences("metaldec", MODE_PRIVATE);
        boolean soundFlag = prefs.getBoolean("sound_flag", true);
        boolean lightFlag = prefs.getBoolean("light_flag", false);
        shakeFlag = prefs.getBoolean("shake_flag", true);
        // Saved states are restored before any listener is attached, so setting them writes
        // nothing back. The defaults are sound on, shake on and light off.
        soundSwitch.setChecked(soundFlag);
        lightSwitch.setChecked(lightFlag);
        shakeSwitch.setChecked(shakeFlag);

        // Each switch writes its flag on every change with apply, so the stored value always
        // matches what the switch shows.
        lightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("light_flag", isChecked);
                prefsEditor.apply();
            }
        });
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("sound_flag", isChecked);
                prefsEditor.apply();
            }
        });
        shakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("shake_flag", isChecked);
                prefsEditor.apply();
            }
        });
        setupPersonalizeSwitch();
    }

    @Override
    protected void onDestroy() {
        // adController is null when loadSettingAd returned before creating an ad, so only a
        // created controller is released.
        if (adController != null) {
            adController.destroy();
        }
        super.onDestroy();
    }
}
