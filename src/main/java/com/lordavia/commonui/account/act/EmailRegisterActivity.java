package com.lordavia.commonui.account.act;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.R;
import com.lordavia.commonui.view.AutoComplete;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Locale;

public class EmailRegisterActivity extends CommonBaseActivity implements View.OnClickListener {
	
	
	private EditText codeInput; // 验证码输入框
	private EditText passwordInput; // 密码输入框
	private EditText passwordConfirmInput; // 确认密码输入框
	private TextView getCodeView; // 获取验证码按钮
	private TextView registerView; // 注册按钮
	
	private boolean codeSent; // 是否已发送验证码
	private boolean agreementChecked = true; // 协议勾选状态
	private boolean busy = true; // 是否忙碌（禁止操作）
	
	private Activity activity;
	private SharedPreferences prefs;
	private ResendTimer resendTimer; // 重发计时器
	private ImageView agreementImage; // 协议勾选图标
	private ImageButton clearButton; // 清除邮箱按钮
	private LinearLayout loadingView; // 加载中视图
	private String verifyToken; // 获取验证码返回的token
	private AutoComplete emailInput;
	/**
	 * Hides the soft keyboard when a press lands outside the focused EditText, then passes the
	 * touch on as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isOutsideEditText(v, event)) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
						Activity.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		}
		
		
		// Other actions skip the keyboard check. This matches Activity's own dispatch, which
		// differs only on ACTION_DOWN by calling onUserInteraction.
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_email);
		prefs = getSharedPreferences("User", 0);
		initViews();
		bindTextWatchers();
		findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, EmailActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resendTimer.cancel();
	}
	
	/**
	 * Locks the get-code button while it runs, and onFinish makes it clickable again.
	 */
	class ResendTimer extends CountDownTimer
	{
		public ResendTimer(long millisInFuture,long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@SuppressLint("SetTextI18n")
		@Override
		public void onTick(long millisUntilFinished)
		{
			getCodeView.setTextColor(Color.parseColor("#676970"));
			getCodeView.setClickable(false);
			// Shows whole seconds by integer division, so 59400 ms left displays as "(59) ".
			getCodeView.setText("(" + millisUntilFinished / 1000 + ") ");
		}

		@Override
		public void onFinish()
		{
			getCodeView.setTextColor(Color.parseColor("#FFBE32"));
			getCodeView.setText("重新获取");
			getCodeView.setClickable(true);
		}
	}
	
	private void bindTextWatchers() {
		
		
		emailInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}
			
			
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}
			
			
			
			@Override
			public void afterTextChanged(Editable editable) {
				String email = editable.toString();
				if (!email.equals("")) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
				updateRegisterButton();
			}
		});
		
		
		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}
			
			
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}
			
			
			
			@Override
			public void afterTextChanged(Editable editable) {
				updateRegisterButton();
			}
		});
		
		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}
			
			
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}
			
			
			
			@Override
			public void afterTextChanged(Editable editable) {
				updateRegisterButton();
			}
		});
	}
	
	private void initViews() {
		activity = this;
		loadingView = findViewById(R.id.load);
		
		clearButton = findViewById(R.id.del_reg);
		getCodeView = findViewById(R.id.get_code);
		
		
		passwordInput = findViewById(R.id.password_input);
		passwordConfirmInput = findViewById(R.id.password_input_two);
		codeInput = findViewById(R.id.code_input);
		
	
		
		emailInput = findViewById(R.id.email_input);
		int resId;
		TypedArray a = obtainStyledAttributes(new int[] {
				R.attr.uikitColorPopBg
		});
		resId = a.getResourceId(0, 0xFF000000);
		a.recycle();
		emailInput.setDropDownBackgroundResource(resId);
		
		
		agreementImage = findViewById(R.id.is_user_agreement);
		registerView = findViewById(R.id.register_tv);
		// Starts unclickable. updateRegisterButton enables it once the fields pass its checks.
		registerView.setClickable(false);
		
		// A 60 s lock that ticks once a second. It is started only after the server accepts a code
		// request.
		resendTimer = new ResendTimer(60000,
				1000);
		clearButton.setVisibility(View.GONE);
		
		findViewById(R.id.user_agreement).setOnClickListener(this);
		clearButton.setOnClickListener(this);
		registerView.setOnClickListener(this);
		
		getCodeView.setOnClickListener(this);
		emailInput.setOnClickListener(this);
		codeInput.setOnClickListener(this);
		passwordInput.setOnClickListener(this);
		findViewById(R.id.quit).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.is_user_agreement).setOnClickListener(this);
	}
	
	
	// 判断触摸位置是否在EditText区域外
	public boolean isOutsideEditText(View v, MotionEvent motionEvent) {
		// Returns false when nothing is focused or the focus is not an EditText. Edges are
		// exclusive: a field at (40, 200) of 300x60 counts a touch as inside only for 40 < x < 340
		// and 200 < y < 260.
		boolean isOutside = false;
		if (v != null && v instanceof EditText) {
			int[] leftTop = {
					0, 0
			};
			// 获取EditText的位置坐标
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (motionEvent.getX() > left && motionEvent.getX() < right
					&& motionEvent.getY() > top && motionEvent.getY() < bottom) {
				isOutside = false;
			} else {
				isOutside = true;
			}
		}
		return isOutside;
	}
	
	
	// 根据是否正在加载设置输入框状态
	private void setInputsEnabled(boolean enabled) {
		if (enabled) {
			// This recomputes the register button from the current fields, because the disabling
			// branch forced it off whatever the input.
			updateRegisterButton(); // 如果有即enabled为true，此时registerView设enable为false，则注册灰色不可点击，所以要重新判断。嗯
			busy = false;
			registerView.setText(R.string.register);
			emailInput.setEnabled(true);
			passwordInput.setEnabled(true);
			clearButton.setEnabled(true);
			loadingView.setVisibility(View.GONE);
		} else {
			busy = true;
			registerView.setEnabled(false);
			registerView.setClickable(false);
			registerView.setText(R.string.register_send);
			emailInput.setEnabled(false);
			passwordInput.setEnabled(false);
			clearButton.setEnabled(false);
			loadingView.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void submitRegistration()
	{
		// The verifyToken stored by the last accepted code request goes out with the registration.
		// It stays null until such a request succeeds.
		CommonApi.getUserManager().registerByEmail(this, emailInput.getText().toString(),
				passwordInput.getText().toString(),
				codeInput.getText().toString(),
				verifyToken, 3).subscribe(new Observer<ResponseResult<User2>>()
		{
			@Override
			public void onSubscribe(Disposable d)
			{
				Logger.debug("RegisterActivity loadData onSubscribe.");
			}
			
			@Override
			public void onNext(ResponseResult<User2> responseResult)
			{
				// This runs before any code is checked, so the form is usable again after every
				// outcome. Codes not listed below show no message.
				setInputsEnabled(true);
				int code = responseResult.getCode();
				switch(code)
				{
					// Code 0 means success: the result is RESULT_OK and the screen closes.
					case 0:
						setResult(RESULT_OK);
						finish();
						break;
					case 4444:
						Toast.makeText(EmailRegisterActivity.this,
								responseResult.getMsg(), Toast.LENGTH_LONG).show();
						break;
					// Codes 1000 and 1111 both show the code_past message.
					case 1000:
					case 1111:
						Toast.makeText(EmailRegisterActivity.this,
								R.string.code_past, Toast.LENGTH_LONG).show();
						break;
				}
			}
			
			@Override
			public void onError(Throwable e)
			{
				setInputsEnabled(true);
				Toast.makeText(EmailRegisterActivity.this,
						R.string.reg_no, Toast.LENGTH_LONG).show();
				Logger.error("RegisterActivity loadData onError.", e);
			}
			
			@Override
			public void onComplete()
			{
				Logger.debug("RegisterActivity loadData onSubscribe.");
			}
		});
	}
	
	
	
	// 更新注册按钮状态（可点击/不可点击）
	private void updateRegisterButton() {
		// Register is enabled only when the email contains "@" and the password and code are not
		// empty. The confirmation field is compared on click, not here.
		String emailString = String.valueOf(emailInput.getText());
		if (emailString.contains("@") && !passwordInput.getText().toString().equals("") && !codeInput.getText().toString().equals("")) {
			registerView.setEnabled(true);
			registerView.setClickable(true);
		} else {
			registerView.setEnabled(false);
			registerView.setClickable(false);
		}
	}
	
	public void requestVerifyCode()
	{
		// Sets the language sent with the code request. zh-CN maps to "cn", zh-TW maps to "tr",
		// and any other locale, including zh-HK, maps to "en".
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();                              //zh
		String nation = locale.getCountry();                                 //CN
		String choose = "en";
		if (nation.equals("CN") && language.equals("zh"))
		{
			choose = "cn";
		}
		else if (nation.equals("TW") && language.equals("zh"))
		{
			choose = "tr";
		}
		CommonApi.getApi().sendEmailCode(emailInput.getText().toString(), choose)
				.subscribe(new Observer<ResponseResult<String>>()
		{
			@Override
			public void onSubscribe(Disposable d)
			{
				Logger.debug("RegisterActivity loadData onSubscribe.");
			}
			
			@Override
			public void onNext(ResponseResult<String> responseResult)
			{
				// Only code 4444 counts as failure: the button is restored and the server's
				// message is shown. Every other code stores the returned token and starts the
				// resend lock.
				if(responseResult.getCode() == 4444)
				{
					getCodeView.setTextColor(Color.parseColor("#FFBE32"));
					getCodeView.setClickable(true);
					getCodeView.setText(R.string.get_code);
					
					Toast.makeText(EmailRegisterActivity.this,
							responseResult.getMsg(), Toast.LENGTH_LONG).show();
				}
				else
				{
					codeSent = true;
					verifyToken = responseResult.getData();
					resendTimer.start();
				}
			}
			
			@Override
			public void onError(Throwable e)
			{
				getCodeView.setTextColor(Color.parseColor("#FFBE32"));
				getCodeView.setClickable(true);
				getCodeView.setText(R.string.get_code);
				
				Toast.makeText(EmailRegisterActivity.this,
						R.string.code_no_email, Toast.LENGTH_LONG).show();
				Logger.error("RegisterActivity loadData onError.", e);
			}
			
			@Override
			public void onComplete()
			{
				Logger.debug("RegisterActivity loadData onSubscribe.");
			}
		});
		
		
		
	}
	
	@Override
	public void onBackPressed() {
		
		
		super.onBackPressed();
		if (!busy) {
			return;
		}
		finish();
	}
	
	private boolean canProceed() {
		return true;
	}
	
	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.quit) {
			finish();
			return;
		} else if (v.getId() == R.id.del_reg) {
			emailInput.setText("");
			clearButton.setVisibility(View.GONE);
			return;
		} else if (v.getId() == R.id.get_code) {
			if (!canProceed()) {
				return;
			}
			
			String emailString = String.valueOf(emailInput.getText());
			if (emailString.contains("@")) {
				// The button is locked before the request so that repeated taps cannot send
				// several codes. The callbacks unlock it on failure or hand it to the timer on
				// success.
				getCodeView.setTextColor(Color.parseColor("#676970"));
				getCodeView.setClickable(false);
				getCodeView.setText(R.string.send_in);
				
				
				requestVerifyCode();
			} else {
				Toast.makeText(EmailRegisterActivity.this, R.string.email_error, Toast.LENGTH_LONG).show();
			}
			
			return;
		} else if (v.getId() == R.id.register_tv) {
			
			String emailString = String.valueOf(emailInput.getText());
			if (!canProceed()) {
				return;
			}
			
			// 检验是否可以注册
			if (!emailString.contains("@") || passwordInput.getText().toString().equals("") || codeInput.getText().toString().equals("")) // 如果邮箱格式非法或密码框空或验证码空
			{
				Toast.makeText(EmailRegisterActivity.this, R.string.correct_num, Toast.LENGTH_LONG).show();
				return;
			}
			
			// The password and confirmation must match exactly. Nothing is trimmed, so a trailing
			// space makes them differ.
			if (!passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())) {
				Toast.makeText(EmailRegisterActivity.this, R.string.password_two_no, Toast.LENGTH_LONG).show();
				return;
			}
            //   联网
			
			setInputsEnabled(false);
			
			
			submitRegistration();
			return;
			
		} else if (v.getId() == R.id.login) {
			finish();
			return;
		} else if (v.getId() == R.id.is_user_agreement) {
			if (agreementChecked) {
				agreementChecked = false;
				agreementImage.setImageResource(R.drawable.sex_false);
			} else {
				agreementImage.setImageResource(R.drawable.sex_true);
				agreementChecked = true;
			}
		}
		
		
	}
}
