/*
 * Collects an email address and asks the user manager to send a binding email to it. onCreate
 * binds views in initViews, then readExtras prefills the address from the "email" extra and
 * attaches a watcher that keeps the send button enabled only for non-empty input. Pressing send
 * checks for an "@", locks the form through setInputsEnabled(false) and calls sendVerifyEmail.
 * Every reply unlocks the form, and code 0 swaps the input panel for a confirmation panel. Back
 * and the acknowledge button go through onBackPressed, which also calls exitBindEmail, while skip
 * only finishes.
 */
package com.lordavia.commonui.account.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.R;
import com.lordavia.commonui.view.AutoComplete;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

/**
 * 绑定邮箱
 */
public class EmailActivity extends CommonBaseActivity implements View.OnClickListener {

    private View inputLayout, sendLayout, backView;
    private TextView skipView, emailButton, sendEmailText;
    private LinearLayout loadLayout;
    private AutoComplete emailInput;
    private Activity activity;

    private void readExtras() {
        Intent intent = this.getIntent();
        int type = intent.getIntExtra("type", -1);
        String email = intent.getStringExtra("email");
        if (!TextUtils.isEmpty(email)) {
            // Clears a static flag on AutoComplete before filling in the prefilled address; being
            // static, it is shared by every AutoComplete instance, and nothing here sets it back.
            AutoComplete.dropDownEnabled = false;
            emailInput.setText(email);
        }
        // Moves the cursor to the end whether or not text was prefilled; with empty input that is
        // position 0.
        emailInput.setSelection(emailInput.getText().length());
        // Attached after setText, so the prefill does not run updateEmailButton; the button keeps
        // its initViews state until the first edit.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateEmailButton();
            }
        });
    }

    private void initViews() {
        activity = this;
        inputLayout = findViewById(R.id.ll_email_input);
        sendLayout = findViewById(R.id.ll_email_send);
        loadLayout = findViewById(R.id.load);
        emailInput = findViewById(R.id.email_input);
        backView = findViewById(R.id.back);
        skipView = findViewById(R.id.skip);
        // Resolves the resource id for the theme attribute uikitColorPopBg from the current theme;
        // the TypedArray is recycled right after reading, as the platform requires.
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.uikitColorPopBg});
        int popBg = a.getResourceId(0, 0xFF000000);
        a.recycle();
        // Applies that resource as the background of the suggestion drop-down.
        emailInput.setDropDownBackgroundResource(popBg);
        emailButton = findViewById(R.id.email_tv);
        emailButton.setClickable(false);
        emailButton.setOnClickListener(this);
        backView.setOnClickListener(this);
        skipView.setOnClickListener(this);
        sendEmailText = findViewById(R.id.send_email_tv);

        findViewById(R.id.email_ok_tv).setOnClickListener(this);
    }

    private void sendVerifyEmail() {
        final String email = emailInput.getText().toString();
        CommonApi.getUserManager().sendBindEmail(email)
                .subscribe(new Observer<ResponseResult<String>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        Logger.debug("EmailActivity onSubscribe.");
                    }

                    @Override
                    public void onNext(ResponseResult<String> result) {
                        // Re-enables the form before branching, so every reply, success or
                        // failure, leaves the input editable and the send button recomputed.
                        setInputsEnabled(true);
                        switch (result.getCode()) {
                            case 0:// 发送成功
                                // The sent panel's text uses the address captured when the request
                                // was made, not any later edit.
                                inputLayout.setVisibility(View.GONE);
                                sendLayout.setVisibility(View.VISIBLE);
                                sendEmailText.setText(getString(R.string.bind_email_send, email));
                                break;
                            // Both codes show the email-registered message; any other non-zero
                            // code falls to the generic failure toast.
                            case 1302:
                            case 1111:
                                loadLayout.setVisibility(View.GONE);
                                Toast.makeText(activity, R.string.email_registered, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                loadLayout.setVisibility(View.GONE);
                                Toast.makeText(activity, R.string.email_no, Toast.LENGTH_LONG).show();
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        setInputsEnabled(true);
                        // I/O failures show a network message; any other error reuses the
                        // invalid-email message.
                        if (e instanceof IOException) {
                            Toast.makeText(EmailActivity.this, R.string.request_network_error, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, R.string.email_error, Toast.LENGTH_LONG).show();
                        }
                        Logger.error("EmailActivity onError.", e);
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("RegisterActivity loadData onSubscribe.");
                    }
                });
    }

    /**
     * Enabled and clickable are set together so the button both looks and acts disabled when the
     * field is empty.
     */
    private void updateEmailButton() {
        // 输入框不为空就能点击
        boolean enabled = true;
        if (TextUtils.isEmpty(emailInput.getText().toString())) {
            enabled = false;
        }
        emailButton.setEnabled(enabled);
        emailButton.setClickable(enabled);
    }

    /**
     * Same bounds test as in the edit screen: strict inequalities against window-relative bounds,
     * so border touches count as outside. Any view that is not an EditText gives false.
     */
    public boolean isTouchOutside(View view, MotionEvent event) {
        boolean outside = false;
        if (view != null && view instanceof EditText) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int right = left + view.getWidth();
            int bottom = top + view.getHeight();
            outside = !((event.getX() > left) && (event.getX() < right)
                    && (event.getY() > top) && (event.getY() < bottom));
        }
        return outside;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a press outside the focused field, the keyboard is hidden before normal dispatch;
        // other actions go to the window and then to onTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view != null && isTouchOutside(view, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.skip) {// 跳过
            finish();
        } else if (v.getId() == R.id.email_ok_tv) {// 点击我知道了
            onBackPressed();
        } else if (v.getId() == R.id.email_tv) {// 绑定邮箱
            String s = String.valueOf(emailInput.getText());
            // Only the presence of "@" is checked: "a@" passes and is sent, while "abc" is
            // rejected with a toast and no request.
            if (s.contains("@")) {// 格式为邮箱
                setInputsEnabled(false);
                sendVerifyEmail();
            } else {// 格式不对
                Toast.makeText(activity, R.string.email_error, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.back) {
            onBackPressed();
        }
    }

    /**
     * true hands the button state to updateEmailButton, so an empty field keeps send disabled; it
     * also restores the idle label and hides loading. false disables the button and the field,
     * switches the label and shows loading, which blocks a second send while one is pending.
     */
    public void setInputsEnabled(boolean enabled) {
        if (enabled) {
            updateEmailButton();
            emailButton.setText(R.string.email_yes);
            emailInput.setEnabled(true);
            loadLayout.setVisibility(View.GONE);
        } else {
            emailButton.setEnabled(false);
            emailButton.setClickable(false);
            emailButton.setText(R.string.email_send);
            emailInput.setEnabled(false);
            loadLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Runs the default back handling, then notifies the user manager that the binding flow was
        // left, then finishes; skip bypasses this and never calls exitBindEmail.
        super.onBackPressed();
        CommonApi.getUserManager().exitBindEmail();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        initViews();
        readExtras();
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
