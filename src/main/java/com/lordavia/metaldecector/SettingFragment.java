/*
 * Builds the settings screen. On view creation it binds the rows and switches, creates three
 * DialogPlus pickers (warm limit, dash maximum, screen-off time), loads the banner ad and starts
 * the consent check. Each choice is saved to shared preferences as the user makes it. Row taps all
 * pass through onClick, which routes by view id to a dialog, a store or web page, or a screen-off
 * timeout write. Closing the warm-limit or dash-max picker advances a persisted interstitial
 * counter, and each teenager-mode change goes through a password dialog and then asks the host to
 * refresh its ad video visibility.
 */
package com.lordavia.metaldecector;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.lordavia.ad.AdController;
import com.lordavia.ad.AdFactory;
import com.lordavia.ad.AdHostDelegate;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.commonui.account.act.UserInfoActivity;
import com.lordavia.common.PayManager;
import com.lordavia.core.helper.CoreHelper;
import com.lordavia.core.utils.CoreUtils;
import com.lordavia.metaldecector.constant.Constants;
import com.lordavia.metaldecector.net.ApiManager;
import com.lordavia.metaldecector.utils.InterstitialAdHelper;
import com.lordavia.metaldecector.view.MySeekBar;
import com.lordavia.metaldetector.cn.R;
import com.lordavia.opensdk.core.customer.CustomerServiceManager;
import com.lordavia.userdatacollection.core.ConsentManager;
import com.lordavia.userdatacollection.core.DataCollectionService;
import com.lordavia.userdatacollection.core.consent.ConsentCallback;
import com.lordavia.userdatacollection.core.consent.ConsentInfo;
import com.lordavia.userdatacollection.core.impl.PrivacyPolicyManager;
import com.lordavia.userdatacollection.core.utils.WebViewActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

/**
 * Settings screen for the detector. Most values live in the "metaldec" preferences, but the
 * teenager flag and its password live in Constants.PREFS_NAME. The one-argument constructor sets
 * activity, or onCreateView takes the host; the dialogs, ads, prefs and links all go through it.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SettingFragment extends Fragment implements View.OnClickListener {
	private ConsentInfo consent;
	/**
	 * Gives the user agreement and privacy policy URLs that onClick opens in WebViewActivity.
	 */
	private final DataCollectionService policyLinks = new PrivacyPolicyManager();
	/**
	 * Created by loadSettingAd when its strategy allows a banner, and destroyed in onDestroyView.
	 */
	private AdController adHolder;
	/**
	 * Stays null until loadSettingAd passes its ad-free and ads-enabled checks, which is why
	 * setAdVisible(false) checks it.
	 */
	ViewGroup adContainer;
	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without attaching. findView searches this tree, so it must be set before
		// setupViews runs.
		rootView = inflater.inflate(R.layout.frag_setting, container, false);
		// A fragment that the system recreates comes through the no-argument constructor.
		if (activity == null) activity = (MainActivity) getActivity();
		setupViews();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// adHolder is null when no banner was created, e.g. for an ad-free account or when the
		// setting_page strategy hides the ad.
		if (adHolder != null) {
			adHolder.destroy();
		}
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("SameParameterValue")
	private static void dismissDialog(AlertDialog dialog, View view) {
		dialog.dismiss();
	}

	private MainActivity activity;
	/**
	 * Lets the host pass its activity in directly. The views, dialogs and preferences are still
	 * set up only in onCreateView.
	 */
	public SettingFragment(MainActivity activity){
		this.activity = activity;
	}

	/**
	 * Needed when the system recreates the fragment. activity is then filled from getActivity() in
	 * onCreateView.
	 */
	public SettingFragment() {
	}

	@Override
	public void onClick(View v) {
		// These are read before the switch, so img is the radio of the option saved earlier.
		// tv_standtime checks it and the stand_time cases clear it. The default img_time3 is the
		// radio of the 60000 ms option; a saved id that names no radio, e.g. one from another
		// build, falls back to it.
		standTimeId = preferences.getInt("stand_time_id",
				R.id.img_time3);
		View saved = standTimeDialog.getHolderView().findViewById(
				standTimeId);
		ImageView img = saved instanceof ImageView ? (ImageView) saved
				: (ImageView) standTimeDialog.getHolderView().findViewById(R.id.img_time3);

		// Read on every click, but only the warm-limit case uses it, to prefill the input with the
		// saved value or 55.
		warmLimit = preferences.getInt("warm_limit", 55);
		// Only the stand_time cases write through this editor.
		SharedPreferences.Editor editor = preferences.edit();

		switch (v.getId()) {
		
		case R.id.tv_setting_Warmlimit:
			warmLimitDialog.show();
			warmLimitInput.setText("" + warmLimit);
			break;
		case R.id.tv_dash_max:
			// The seek bar works in tens. A saved 210 shows as progress 21, and 215 would also
			// show as 21 because integer division drops the units.
			dashMax = preferences.getInt("dash_max", 210);
			dashMaxDialog.show();
			seekBar.setProgress(dashMax / 10);
			break;
		case R.id.tv_standtime:
			standTimeDialog.show();
			img.setImageResource(R.drawable.ic_radio_button_checked);
			break;

		case R.id.tv_update_check:
			PayManager.startHuaweiPay(activity, true);

			break;

		case R.id.tv_feedback:

            CustomerServiceManager.getInstance().getCustomerService().open();
			break;
		case R.id.tv_getapps:
			CoreHelper.getInstance().showMoreApps(activity, "M.T Player");

			break;
		case R.id.tv_opinions:
			CoreUtils.openOpinions(activity);

			break;
		case R.id.tv_downloadpro:
			CoreHelper.getInstance().openAppInStore(activity, "com.lordavia.metaldetector.pro");

			break;
		case R.id.business:
			String title = getString(R.string.business_email, getString(R.string.app_name));
			CoreHelper.getInstance().sendEmail(activity, "marketing@company.example", title, title, null);

			break;
		case R.id.tv_user_agreement:
			WebViewActivity.start(activity, policyLinks.getUserAgreementUrl(activity));
			break;
		case R.id.tv_privacy_policy:

			WebViewActivity.start(activity, policyLinks.getPrivacyPolicyUrl(activity));
			break;
		case R.id.user_info:
			// checkLogin gates the account screen; when it returns false, nothing opens here.
			if (ApiManager.getAccount().checkLogin(activity))
				startActivity(new Intent(activity, UserInfoActivity.class));
			break;
		// Each stand_time case writes the system timeout, clears the old radio image, saves the
		// new radio id and closes the dialog. The radio id is saved even when setScreenOffTimeout
		// could not write the setting.
		case R.id.stand_time1:
			setScreenOffTimeout(10000);
			img.setImageResource(R.drawable.ic_radio_button_unchecked);
			editor.putInt("stand_time_id", R.id.img_time1);
			editor.apply();
			
			standTimeDialog.dismiss();
			break;
		case R.id.stand_time2:
			setScreenOffTimeout(30000);
			standTimeDialog.dismiss();
			img.setImageResource(R.drawable.ic_radio_button_unchecked);
			editor.putInt("stand_time_id", R.id.img_time2);
			editor.commit();
			break;
		case R.id.stand_time3:
			setScreenOffTimeout(60000);
			standTimeDialog.dismiss();
			img.setImageResource(R.drawable.ic_radio_button_unchecked);
			editor.putInt("stand_time_id", R.id.img_time3);
			editor.commit();
			break;
		case R.id.stand_time4:
			setScreenOffTimeout(120000);
			standTimeDialog.dismiss();
			img.setImageResource(R.drawable.ic_radio_button_unchecked);
			editor.putInt("stand_time_id", R.id.img_time4);
			editor.commit();
			break;
		case R.id.stand_time5:
			setScreenOffTimeout(300000);
			img.setImageResource(R.drawable.ic_radio_button_unchecked);
			standTimeDialog.dismiss();
			editor.putInt("stand_time_id", R.id.img_time5);
			editor.commit();
			break;
		default:
			break;
		}
	}

	/**
	 * Its checked state mirrors KEY_TEENAGER in Constants.PREFS_NAME through the checked-change
	 * listener set in initViews.
	 */
	private Switch teenagerSwitch;

	private TextView teenagerLabel;
	private LinearLayout teenagerLayout;

	private DialogPlus standTimeDialog;
	/**
	 * Id of the radio image for the chosen screen-off option, reloaded from stand_time_id on each
	 * click.
	 */
	private int standTimeId;
	/**
	 * Saved dash_max value, default 210; the seek bar holds a tenth of it.
	 */
	private int dashMax;
	private int warmLimit;

	/**
	 * The metaldec preferences. This is null until setupViews assigns it, so no handler that reads
	 * it may run before then.
	 */
	private SharedPreferences preferences;
	/**
	 * Set by setupViews and refreshSwitches from shake_flag, default true.
	 */
	private boolean shakeOn;
	private SwitchCompat soundSwitch;
	private SwitchCompat lightSwitch;

	private SwitchCompat shakeSwitch;

	private SwitchCompat personalizeSwitch;

	private DialogPlus dashMaxDialog;

	private DialogPlus warmLimitDialog;

	private TextView standTimeText;
	private TextView dashMaxText;
	private TextView warmLimitText;
	private TextView shareText;
	private TextView opinionsText;
	private TextView downloadProText;
	private TextView couponText;
	private TextView appsText;
	private TextView versionText;

	private MySeekBar seekBar;
	/**
	 * Cleared on each dismiss of the warm-limit dialog and refilled with the saved value on each
	 * open.
	 */
	private EditText warmLimitInput;
	private View rootView;

	@SuppressLint("SetTextI18n")
	private void initViews() {
		soundSwitch = (SwitchCompat) findView(R.id.toggleButton_sound);
		shakeSwitch = (SwitchCompat) findView(R.id.toggleButton_shake);
		lightSwitch = (SwitchCompat) findView(R.id.toggleButton_light);
		warmLimitText = (TextView) findView(R.id.tv_setting_Warmlimit);
		dashMaxText = (TextView) findView(R.id.tv_dash_max);
		standTimeText = (TextView) findView(R.id.tv_standtime);

		findView(R.id.tv_feedback).setOnClickListener(this);
		shareText = (TextView) findView(R.id.tv_share);
		opinionsText = (TextView) findView(R.id.tv_opinions);
		downloadProText = (TextView) findView(R.id.tv_downloadpro);
		couponText = (TextView) findView(R.id.tv_getcoupon);
		appsText = (TextView) findView(R.id.tv_getapps);
		versionText = (TextView) findView(R.id.tv_app_version);

		versionText.setText(getString(R.string.version_now) + "3.3.3(69)");

		// The pro link shows only in a free build that can open a store, while the app list needs
		// only the store.
		if (!(CoreHelper.getInstance().isFreeVersion() && CoreHelper.getInstance().canOpenStore())) {
			downloadProText.setVisibility(View.GONE);
		}
		if (!CoreHelper.getInstance().canOpenStore()) {
			appsText.setVisibility(View.GONE);
		}
		// The update row gets a listener only when it is made visible, so its onClick case runs
		// only when update checks are enabled.
		if (CoreHelper.getInstance().isUpdateCheckEnabled()) {
			TextView updateCheckText = (TextView) findView(R.id.tv_update_check);
			updateCheckText.setVisibility(View.VISIBLE);
			updateCheckText.setOnClickListener(this);
		}
		teenagerLayout = (LinearLayout) findView(R.id.teenager_ll);
		// The row is hidden first, shown when the remote config flag is on, and hidden again below
		// if the banner host is not ready, so the last check wins.
		teenagerLayout.setVisibility(View.GONE);
		Logger.log("dev,设置页 isOpenDJ：" + CommonDialogManager.getInstance().getPangrowthConfig().isOpenDJ());
		if(CommonDialogManager.getInstance().getPangrowthConfig().isOpenDJ()) {
			teenagerLayout.setVisibility(View.VISIBLE);
		}
		teenagerSwitch = (Switch) findView(R.id.teenager_sw);
		teenagerLabel = (TextView) findView(R.id.opne_close_teenager);
		// Teenager state and password are kept in Constants.PREFS_NAME, not in metaldec.
		boolean isTeenagerOpen = getContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("KEY_TEENAGER", false);
		// setChecked runs before the listeners are attached, so showing the saved state writes
		// nothing back.
		if(isTeenagerOpen) {
			teenagerSwitch.setChecked(true);
			teenagerLabel.setText(getString(R.string.teenager_label,getString(R.string.open_settings)));
		} else {
			teenagerSwitch.setChecked(false);
			teenagerLabel.setText(getString(R.string.teenager_label,getString(R.string.close_settings)));
		}
		// A tap flips the switch before this click listener runs; onTeenagerClick then decides
		// whether the flip stands.
		teenagerSwitch.setOnClickListener(this::onTeenagerClick);
		// Fires on every checked change, whether from the user or from code, including each revert
		// in toggleTeenagerMode. As a result, KEY_TEENAGER always follows the switch, and commit()
		// writes it before the activity is asked to refresh.
		teenagerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					getContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("KEY_TEENAGER",true).commit();
					teenagerLabel.setText(getString(R.string.teenager_label,getString(R.string.open_settings)));
				} else {
					getContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("KEY_TEENAGER",false).commit();
					teenagerLabel.setText(getString(R.string.teenager_label,getString(R.string.close_settings)));
				}
				activity.refreshAdVideoVisibility();
			}
		});
		// Repeats the flag check above, and the banner check below can still hide the row.
		if(CommonDialogManager.getInstance().getPangrowthConfig().isOpenDJ()) {
			teenagerLayout.setVisibility(View.VISIBLE);
		}
		//无论下发是否开启，都需要查询广告是否初始化完成，没完成的话，就把该功能隐藏
		if (!AdHostDelegate.getBannerHost().isReady()) {
			Logger.log("dev 未成功短剧初始化");
			teenagerLayout.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void onTeenagerClick(View v) {
		//父控制，需要验证密码
		toggleTeenagerMode(teenagerSwitch);
	}
	/**
	 * Confirm handler of the password dialog. An empty entry, or a mismatch while the repeat field
	 * is visible, shows a toast and leaves the dialog open. With no saved password the entry is
	 * saved and the switch flips; otherwise the switch flips only on a match. For example, with
	 * 1234 saved, entering 1234 flips the switch and entering 12 only shows a toast.
	 */
	private void submitPassword(EditText passwordInput, EditText passwordReInput, String localPassword, AlertDialog dialog,Switch switchBtn,View view) {
		String password = passwordInput.getText().toString();
		String passwordRe = passwordReInput.getText().toString();
		if (password.isEmpty()) {
			Toast.makeText(getContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// The repeat field is hidden when verifying, so only the set-password path compares
			// the two entries. This branch returns before the refresh at the end.
			if (passwordReInput.getVisibility() != View.GONE && !TextUtils.equals(password, passwordRe)) {
				Toast.makeText(getContext(), "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				return;
			} else {
				if (localPassword.isEmpty()) {
					//保存用户设置的密码
					getContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("KEY_TEENAGER_PASSWORD", password).apply();
					Toast.makeText(getContext(), "设置成功！", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					// Flips the switch to the state the user tapped toward, and the checked-change
					// listener then saves it.
					switchBtn.setChecked(!switchBtn.isChecked());
				} else {
					if (TextUtils.equals(localPassword, password)) {
						dialog.dismiss();
						switchBtn.setChecked(!switchBtn.isChecked());
					} else {
						Toast.makeText(getContext(), "密码错误！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		// Runs after every outcome except the mismatch return above, even when the switch did not
		// change.
		activity.refreshAdVideoVisibility();
	}
	/**
	 * Called after a tap has already flipped the switch; the first line restores the state before
	 * the tap. Turning on with a saved password flips straight back on without a dialog. Turning
	 * on without a saved password opens a two-field dialog to set one. Turning off opens a
	 * single-field dialog that checks the saved password.
	 */
	private void toggleTeenagerMode(Switch switchView) {
		switchView.setChecked(!switchView.isChecked());
		@SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_set_password, null);
		EditText passwordInput = view.findViewById(R.id.passwordInput);
		EditText passwordReInput = view.findViewById(R.id.passwordReInput);
		Button confirmButton = view.findViewById(R.id.confirmButton);
		Button cancelButton = view.findViewById(R.id.cancelButton);
		// The empty default means no password has been set yet, and submitPassword then saves the
		// first entry.
		String localPassword = getContext().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).getString("KEY_TEENAGER_PASSWORD", "");
		if (!switchView.isChecked()) {
			if (!localPassword.isEmpty()) {
				switchView.setChecked(!switchView.isChecked());
				activity.refreshAdVideoVisibility();
				return;
			}
		} else {
			// Verifying: the dialog is retitled and the repeat field hidden, which makes
			// submitPassword skip the match check.
			TextView dialogTitle= view.findViewById(R.id.tv_title);
			dialogTitle.setText(R.string.input_password);
			passwordReInput.setVisibility(View.GONE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(view);
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		// Styled after create(), once the dialog has a window to style.
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		// The handlers capture this call's password and switch, and a new dialog is built on every
		// tap.
		confirmButton.setOnClickListener(v -> submitPassword(passwordInput, passwordReInput, localPassword, dialog, switchView, v));
		cancelButton.setOnClickListener(v -> dismissDialog(dialog, v));
		dialog.show();
	}

	/**
	 * Returns early for ad-free accounts or when ads are off app-wide, leaving the container as
	 * the layout set it. Only a missing or hidden setting_page strategy hides the container
	 * explicitly.
	 */
	private void loadSettingAd() {
		if (ApiManager.getAccount().isAdFree()) {
			return;
		}
		if (!MyApplication.isAdEnabled()) {
			return;
		}

		adContainer = (ViewGroup) findView(R.id.setting_ads);
		AdStrategy adStrategy = AdManager.getInstance().getStrategy("setting_page");
		if (adStrategy == null || !adStrategy.isShow()) {
			adContainer.setVisibility(View.GONE);
			return;
		}
		adContainer.setVisibility(View.VISIBLE);

		// Replaces adHolder with a new banner for this strategy.
		adHolder = AdFactory.create(adStrategy);
		adHolder.showIn(adContainer);

	}

	/**
	 * Searches the inflated root, so it needs onCreateView to have set rootView.
	 */
	private View findView(@IdRes int id) {
		return rootView.findViewById(id);
	}

	private void initPersonalizeSwitch() {
		personalizeSwitch = (SwitchCompat) findView(R.id.switch_personalize);
		personalizeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (consent != null) {
				}
			}
		});
		initConsent();
	}

	private void initConsent() {
		ConsentCallback callback = new ConsentCallback() {
			@Override
			public void onSuccess(ConsentInfo consentInfo) {
				throw null;
			}

			@Override
			public void onFail(String msg) {
				personalizeSwitch.setVisibility(View.GONE);
			}
		};
		// Forces the consent dialog each time the view is built; onFail hides the personalize
		// switch.
		ConsentManager.getInstance().showConsentDialogForced(activity, callback);
	}

	/**
	 * Builds the three pickers once per view, and onClick and the footer buttons reuse them.
	 */
	private void initDialogs() {
		setupWarmLimitDialog();
		setupMaxDialog();
		setupStandTimeDialog();
	}

	/**
	 * Confirm saves the typed number, or 55 when the input is empty. Text that is not a number
	 * makes parseInt throw, so the catch skips the save, and the dialog still closes. Both footer
	 * buttons advance the interstitial counter.
	 */
	private void setupWarmLimitDialog() {
		ViewHolder holder = new ViewHolder(R.layout.setting_warmlimit);
		warmLimitDialog = DialogPlus.newDialog(activity).setContentHolder(holder)
				.setGravity(Gravity.CENTER)
				.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogPlus dialog) {
						// Clears the input and hides the keyboard on every dismiss, whichever way
						// the dialog closed.
						warmLimitInput.setText("");
						InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						// getCurrentFocus() can be null when no view holds focus, so the window
						// token is read only from a focused view.
						if (activity.getCurrentFocus() != null) {
							inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				})
				.setFooter(R.layout.foot_setting)
				.create();
		warmLimitInput = warmLimitDialog.getHolderView().findViewById(R.id.edit_setting_warmlimit);
		View footView = warmLimitDialog.getFooterView();
		View validateButton = footView.findViewById(R.id.btn_sure_limit);
		validateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();

				try {
					editor.putInt("warm_limit",
							((warmLimitInput.getText().toString().equals("")) ? 55 : Integer
									.parseInt(warmLimitInput.getText()
											.toString())));
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}

				warmLimitDialog.dismiss();
				maybeShowInterstitial();
			}
		});
		View cancelButton = footView.findViewById(R.id.btn_cancel_limit);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warmLimitInput.setText("");
				warmLimitDialog.dismiss();
				maybeShowInterstitial();
			}
		});

	}

	/**
	 * Confirm saves progress * 10, so progress 21 stores 210, and cancel saves nothing. Both
	 * buttons advance the interstitial counter.
	 */
	private void setupMaxDialog() {
		ViewHolder holder = new ViewHolder(R.layout.setting_max);
		dashMaxDialog = DialogPlus.newDialog(activity).setContentHolder(holder)
				.setGravity(Gravity.CENTER)
				.setFooter(R.layout.foot_setting)
				.create();
		seekBar = dashMaxDialog.getHolderView().findViewById(R.id.my_seekbar);
		View footView = dashMaxDialog.getFooterView();
		View validateButton = footView
				.findViewById(R.id.btn_sure_limit);
		validateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("dash_max", seekBar.getProgress() * 10);
				editor.apply();

				dashMaxDialog.dismiss();
				maybeShowInterstitial();
			}
		});
		View cancelButton = footView.findViewById(R.id.btn_cancel_limit);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dashMaxDialog.dismiss();
				maybeShowInterstitial();
			}
		});
	}

	/**
	 * Order matters: views and dialogs are found first, then preferences are loaded. Handlers that
	 * read preferences run only on later taps, after it is assigned.
	 */
	private void setupViews() {
		initViews();
		initDialogs();
		loadAds();
		//register LisTener for button
		warmLimitText.setOnClickListener(this);
		dashMaxText.setOnClickListener(this);
		standTimeText.setOnClickListener(this);
		downloadProText.setOnClickListener(this);
		appsText.setOnClickListener(this);
		couponText.setOnClickListener(this);
		opinionsText.setOnClickListener(this);
		shareText.setOnClickListener(this);
		findView(R.id.tv_user_agreement).setOnClickListener(this);
		findView(R.id.tv_privacy_policy).setOnClickListener(this);

		findView(R.id.user_info).setOnClickListener(this);
		// Assigned after the click listeners above are registered, but before any of them can
		// fire.
		preferences = activity.getSharedPreferences("metaldec",
				Context.MODE_PRIVATE);
		boolean soundOn = preferences.getBoolean("sound_flag", true);
		boolean lightOn = preferences.getBoolean("light_flag", false);
		shakeOn = preferences.getBoolean("shake_flag", true);

		// Checked states are set before the listeners are attached, so loading them writes nothing
		// back. Sound and shake default to on, light to off.
		soundSwitch.setChecked(soundOn);
		lightSwitch.setChecked(lightOn);
		shakeSwitch.setChecked(shakeOn);

		lightSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
											  boolean isChecked) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("light_flag", isChecked);
						editor.apply();

					}
				});
		soundSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
											  boolean isChecked) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("sound_flag", isChecked);
						editor.apply();
					}
				});
		shakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
									  boolean isChecked) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("shake_flag", isChecked);
				editor.apply();

			}
		});
		initPersonalizeSwitch();
	}

	private void loadAds() {
		loadSettingAd();
	}

	/**
	 * The five option rows route to onClick, which matches them by id. The footer only closes the
	 * dialog, with no save and no interstitial.
	 */
	private void setupStandTimeDialog() {
		ViewHolder holder = new ViewHolder(R.layout.setting_standtime);
		standTimeDialog = DialogPlus.newDialog(activity).setContentHolder(holder)
				.setGravity(Gravity.CENTER)
				.setFooter(R.layout.foott_setting_stand)
				.create();
		standTimeDialog.getHolderView().findViewById(R.id.stand_time1).setOnClickListener(this);
		standTimeDialog.getHolderView().findViewById(R.id.stand_time2).setOnClickListener(this);
		standTimeDialog.getHolderView().findViewById(R.id.stand_time3).setOnClickListener(this);
		standTimeDialog.getHolderView().findViewById(R.id.stand_time4).setOnClickListener(this);
		standTimeDialog.getHolderView().findViewById(R.id.stand_time5).setOnClickListener(this);
		View footView = standTimeDialog.getFooterView();

		View cancelButton = footView.findViewById(R.id.btn_setting_shake_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				standTimeDialog.dismiss();
			}
		});
	}

	@SuppressWarnings("SameParameterValue")
	private void setScreenOffTimeout(int screenOffTimeout) {
		try {
			@SuppressWarnings("unused")
			int time = Settings.System.getInt(activity.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
			Settings.System.putInt(activity.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeout);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("stand_time", screenOffTimeout);
			editor.apply();
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			// No write-settings grant: nothing is written or saved.
			Toast.makeText(activity, R.string.request_permissions, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reloads the three switches from metaldec, with the same defaults as setupViews, so it needs
	 * onCreateView to have run. Each setChecked that changes a state fires its listener, which
	 * writes the same value back.
	 */
	public void refreshSwitches() {
		boolean soundOn = preferences.getBoolean("sound_flag", true);
		boolean lightOn = preferences.getBoolean("light_flag", false);
		shakeOn = preferences.getBoolean("shake_flag", true);

		soundSwitch.setChecked(soundOn);
		lightSwitch.setChecked(lightOn);
		shakeSwitch.setChecked(shakeOn);
	}

	// Shows an interstitial ad on every third call
	private void maybeShowInterstitial() {
		// Ad-free accounts neither see the ad nor advance the counter. The counter is kept in its
		// own preferences file, so it survives restarts. Successive calls see 0, 1 and then 2; the
		// call that sees 2 shows the ad and resets the counter to 0.
		if (ApiManager.getAccount().isAdFree()) {
			return;
		}
		SharedPreferences counterPrefs = activity.getSharedPreferences("SHOW_INTERSTITIAL_AD_PER3TIMES_KEY", Context.MODE_PRIVATE);
		int clickCount = counterPrefs.getInt("SHOW_INTERSTITIAL_AD_PER3TIMES_KEY", 0);
		if (clickCount >= 2) {
			AdManager.getInstance().showAdNow(activity, "interstitial", InterstitialAdHelper.createInterstitialListener(activity));
			counterPrefs.edit().putInt("SHOW_INTERSTITIAL_AD_PER3TIMES_KEY", 0).apply();
		} else {
			counterPrefs.edit().putInt("SHOW_INTERSTITIAL_AD_PER3TIMES_KEY", ++clickCount).apply();
		}
	}

	/**
	 * Passing true reruns loadSettingAd, which creates a new banner each time it passes its
	 * checks. Passing false only hides the container, and only if one was found.
	 */
	public void setAdVisible(boolean isShow) {
		if (isShow) {
			loadSettingAd();
		} else {
			if (adContainer != null) {
				adContainer.setVisibility(View.GONE);
			}
		}
	}

}
