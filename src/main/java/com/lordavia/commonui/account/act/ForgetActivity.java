/*
 * Runs a password-reset screen: the user enters an email address, and the account service is asked
 * to send a reset message to it. A text watcher keeps the submit button clickable only while the
 * field is non-empty, and setInputsEnabled locks the form behind a loading view while the request
 * runs. On result code 0 the input area is replaced by a confirmation that names the address,
 * which can then be returned to the caller as the "email" extra. The result and error callbacks
 * both unlock the form first.
 */
package com.lordavia.commonui.account.act;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.R;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ForgetActivity extends CommonBaseActivity implements View.OnClickListener {
	
	
	private boolean idle = true;  // 是否空闲（允许操作）

	private SharedPreferences prefs;
	private ImageButton backButton; // 返回按钮
	private TextView submitButton; // 提交按钮
	private ImageButton clearButton; // 清除输入按钮
	private LinearLayout okLayout; // 成功提示布局
	private TextView emailOkText; // 邮箱成功提示
	private AppCompatAutoCompleteTextView emailInput; // 邮箱输入框
	private TextView yesEmailText; // 已发送邮箱提示
	private View inputLayout; // 输入框布局
	private LinearLayout loadingView; // 加载中视图
	
	
	
	
	
	private void requestPasswordReset()
	{
		// Sends the address exactly as typed; the only client-side check is the non-empty test in
		// onClick.
		CommonApi.getApi().sendResetEmail(emailInput.getText().toString()).
				subscribe(new Observer<ResponseResult<String>>()
				{
					@Override
					public void onSubscribe(Disposable d)
					{
						Logger.debug("RegisterActivity onSubscribe.");
					}
					
					@Override
					public void onNext(ResponseResult<String> responseResult)
					{
						// Unlocking comes before the branch so every outcome leaves the form
						// usable. Codes other than 0 and 1111 do nothing further.
						setInputsEnabled(true);
						
						switch(responseResult.getCode())
						{
							case 0:
								inputLayout.setVisibility(View.GONE);
								// The address is HTML-escaped before being wrapped in the font
								// tag, so Html.fromHtml shows it as text: "a<b@x" becomes
								// "a&lt;b@x" rather than being read as markup.
								yesEmailText.setText(Html.fromHtml(getResources().
										getString(R.string.forget_yes, "<font color=\"#FF4081\">" +
												TextUtils.htmlEncode(emailInput.getText()
														.toString()) + "</font>")));
								okLayout.setVisibility(View.VISIBLE);
								break;
							// Code 1111 and a failed request both show the forget_break message.
							case 1111:
								Toast.makeText(ForgetActivity.this,
										R.string.forget_break,Toast.LENGTH_LONG).show();
								break;
						}
					}
					
					@Override
					public void onError(Throwable e)
					{
						setInputsEnabled(true);
						Toast.makeText(ForgetActivity.this,
								R.string.forget_break,Toast.LENGTH_LONG).show();
						Logger.error("RegisterActivity onError.", e);
					}
					
					@Override
					public void onComplete()
					{
						Logger.debug("RegisterActivity onSubscribe.");
					}
				});
	}
	
	private void bindTextWatcher()
	{
		// Shows the clear button only while there is text, and re-checks the submit button on
		// every edit.
		emailInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			
			}
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			
			}
			
			@Override
			public void afterTextChanged(Editable editable)
			{
				String email = editable.toString();
				if (!email.equals(""))
				{
					clearButton.setVisibility(View.VISIBLE);
				}
				else
				{
					clearButton.setVisibility(View.GONE);
				}
				updateSubmitButton();
			}
		});
		
	}
	
	private void initViews()
	{
		backButton = findViewById(R.id.back);
		clearButton = findViewById(R.id.del_reg);
		emailOkText = findViewById(R.id.email_ok_tv);
		
		
		yesEmailText = findViewById(R.id.yes_email);
		inputLayout = findViewById(R.id.ll_input);
		okLayout = findViewById(R.id.ok_email);
		// Hidden until a reset succeeds; its visibility is what the back button checks before
		// returning the address.
		okLayout.setVisibility(View.GONE);
		




		loadingView = findViewById(R.id.load);
		
		emailInput = findViewById(R.id.email_input);
		int resId;
		// Resolves the theme's uikitColorPopBg attribute for the suggestion dropdown background,
		// then recycles the pooled TypedArray.
		TypedArray a = obtainStyledAttributes(new int[]{R.attr.uikitColorPopBg});
		resId = a.getResourceId(0, 0xFF000000);
		a.recycle();
		emailInput.setDropDownBackgroundResource(resId);
		
		submitButton = findViewById(R.id.forget_tv);
		// Starts unclickable; updateSubmitButton enables it once text is entered.
		submitButton.setClickable(false);
		
		clearButton.setVisibility(View.GONE);
		backButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		emailOkText.setOnClickListener(this);
		emailInput.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}
	
	/**
	 * false locks the email field and clear button, swaps the button label and shows the loading
	 * view. true reverses this and re-runs updateSubmitButton, because locking left the button
	 * disabled.
	 */
	private void setInputsEnabled(boolean enabled)
	{
		if (enabled)
		{
			updateSubmitButton();
			
			submitButton.setText(R.string.submit);
			emailInput.setEnabled(true);
			clearButton.setEnabled(true);
			loadingView.setVisibility(View.GONE);
			idle = true;
		}
		else
		{
			submitButton.setEnabled(false);
			submitButton.setClickable(false);
			submitButton.setText(R.string.submit_send);
			emailInput.setEnabled(false);
			clearButton.setEnabled(false);
			loadingView.setVisibility(View.VISIBLE);
			idle = false;
		}
	}
	
	// 更新提交按钮状态（可点击/不可点击）
	private void updateSubmitButton() {
		// Any non-empty text enables submission, with no "@" check: "abc" is enough.
		if (!TextUtils.isEmpty(emailInput.getText().toString()))
		{
			submitButton.setEnabled(true);  // 提交
			submitButton.setClickable(true);
		}
		else
		{
			submitButton.setEnabled(false);
			submitButton.setClickable(false);   // 不可点击
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		
		initViews();
		setToolbarTitle(R.string.forget);
		
		prefs = getSharedPreferences("User", 0);//得到存储的对象
		
		bindTextWatcher();
	}
	
	// 判断触摸位置是否在EditText区域外
	public boolean isOutsideEditText(View v, MotionEvent motionEvent)
	{
		// Same rule as on the registration screen: a focused EditText whose bounds, edges
		// excluded, do not contain the touch counts as outside.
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
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On touch-down the keyboard is hidden when the touch falls outside the focused EditText.
		// Other actions go to the window and fall back to onTouchEvent.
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
		if (getWindow().superDispatchTouchEvent(event))
		{
			return true;
		}
		return onTouchEvent(event);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		if (idle)
		{
			finish();
		}
	}
	
	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.back) {
			// After a successful send, the email goes back to the caller under the "email" extra.
			// Otherwise the screen closes with no result set.
			if (okLayout.getVisibility() == View.VISIBLE) {
				setResult(RESULT_OK, new Intent().putExtra("email",
						emailInput.getText().toString()));
			}
			finish();
		} else if (v.getId() == R.id.del_reg) {
			emailInput.setText("");
			clearButton.setVisibility(View.GONE);
			return;
		} else if (v.getId() == R.id.forget_tv) {
			// Re-checks emptiness before locking the form and sending, and shows correct_num when
			// the field is empty.
			if (!TextUtils.isEmpty(emailInput.getText().toString()))
			{
				setInputsEnabled(false);
				
				requestPasswordReset();
			} else {
				Toast.makeText(ForgetActivity.this, R.string.correct_num, Toast.LENGTH_LONG).show();
			}
			return;

		} else if (v.getId() == R.id.email_ok_tv) {
			
			// Returns the entered address to the caller with RESULT_OK and closes, the same result
			// the back button gives once the confirmation is showing.
			String email = emailInput.getText()
					.toString();
			setResult(RESULT_OK, new Intent().putExtra("email", email));
			finish();
			
		}
	}
	
	
}
