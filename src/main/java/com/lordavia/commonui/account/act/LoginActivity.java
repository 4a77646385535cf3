/*
 * Runs the email login form. Text watchers keep the login and clear buttons in step with the
 * fields. A tap on login validates again, locks the form with setInputsEnabled(false) and calls
 * doLogin, whose observer either closes with RESULT_OK or unlocks the form and shows a toast. The
 * register and forgot-password screens are started for a result: a successful registration closes
 * this screen as logged in, and the forgot screen can return an email to prefill. The login
 * subscription is kept in loginDisposable and disposed in onDestroy, and touches outside the
 * focused field hide the keyboard.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.LoginingInfo;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.UserAndVipTime;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.R;
import com.lordavia.commonui.view.AutoComplete;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 邮箱登录
 */
public class LoginActivity extends CommonBaseActivity implements View.OnClickListener {

    /**
     * An AutoComplete, so it has a drop-down whose background initViews takes from the theme.
     */
    private AutoComplete emailInput;// 邮箱账号输入框
    private EditText passwordInput;// 密码输入框
    private TextView loginButton;// 登录按钮
    /**
     * One Intent is reused for the register and forget screens. setClass replaces the target each
     * time, and no extras are added.
     */
    private Intent intent = new Intent();
    private LinearLayout loadLayout;
    private ImageButton delBtn;// 删除邮箱账号按钮
    /**
     * Null until the first login subscribes, and kept only so onDestroy can cancel a request still
     * running.
     */
    private Disposable loginDisposable;

    /**
     * Both watchers call updateLoginButton, so login depends on both fields.
     */
    private void addTextWatchers() {
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete button shows only while the email field is non-empty.
                String accountStr = s.toString();
                if (!accountStr.equals("")) {
                    // 可以清空
                    delBtn.setVisibility(View.VISIBLE);
                } else {
                    // 不可以清空
                    delBtn.setVisibility(View.GONE);
                }
                updateLoginButton();
            }
        });
        // Only the login button depends on the password; this field has no clear button.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        });
    }

    /**
     * Must run after setContentView, and it routes every click in the form to onClick.
     */
    private void initViews() {
        loadLayout = findViewById(R.id.load);
        delBtn = findViewById(R.id.del_reg);
        passwordInput = findViewById(R.id.password_input);
        emailInput = findViewById(R.id.email_input);
        // Reads uikitColorPopBg from the current theme so the drop-down background matches the
        // screen.
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.uikitColorPopBg});
        // Returns the given default when the theme does not define the attribute.
        int popBg = a.getResourceId(0, 0xFF000000);
        // Frees the TypedArray, so it must come after getResourceId and the array must not be read
        // again.
        a.recycle();
        emailInput.setDropDownBackgroundResource(popBg);
        loginButton = findViewById(R.id.login_tv);
        // Stays unclickable until updateLoginButton finds both fields valid.
        loginButton.setClickable(false);
        // Hidden at start because the email field starts empty.
        delBtn.setVisibility(View.GONE);
        delBtn.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        emailInput.setOnClickListener(this);
        passwordInput.setOnClickListener(this);
        findViewById(R.id.quit).setOnClickListener(this);
        findViewById(R.id.reg).setOnClickListener(this);
        findViewById(R.id.forget).setOnClickListener(this);
    }

    /**
     * 登录
     */
    private void doLogin() {
        // Built from the field values at call time. setInputsEnabled(false) has already locked the
        // fields.
        LoginingInfo userInfo = new LoginingInfo(emailInput.getText().toString(), passwordInput.getText().toString(), 3);
        // The observer's view and toast calls require delivery on the main thread. The result
        // leads to one of three outcomes: close, a specific toast, or a generic toast.
        CommonApi.getUserManager().login(this, userInfo).subscribe(new Observer<ResponseResult<UserAndVipTime>>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Stored before any result arrives, so onDestroy can cancel this request even
                // mid-flight.
                loginDisposable = disposable;
                Logger.debug("LoginActivity onSubscribe.");
            }

            @Override
            public void onNext(ResponseResult<UserAndVipTime> userAndVipTimeResponseResult) {
                // On 0 the caller gets RESULT_OK and the screen closes without unlocking the form.
                // 1111 shows the login-failed text; any other code shows the generic error.
                if (userAndVipTimeResponseResult.getCode() == 0) {
                    // setResult must come before finish for the caller to receive RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (userAndVipTimeResponseResult.getCode() == 1111) {
                    setInputsEnabled(true);
                    Toast.makeText(LoginActivity.this, R.string.login_no, Toast.LENGTH_LONG).show();
                } else {
                    setInputsEnabled(true);
                    Toast.makeText(LoginActivity.this, R.string.reg_break, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Every error, network or not, unlocks the form and shows the same message.
                setInputsEnabled(true);
                Toast.makeText(LoginActivity.this, R.string.reg_break, Toast.LENGTH_LONG).show();
                // Goes through Logger, so nothing is written while Logger.enabled is false.
                Logger.error("LoginActivity onError.", e);
            }

            @Override
            public void onComplete() {
                Logger.debug("LoginActivity onSubscribe.");
            }
        });
    }

    /**
     * Enabled only when the email contains '@' and the password is non-empty. "a@b" with "x"
     * enables it; "ab" never does.
     */
    private void updateLoginButton() {
        // 输入框邮箱只要有@和password不空便能登录
        boolean enabled = true;
        if (!String.valueOf(emailInput.getText()).contains("@")
                || passwordInput.getText().toString().equals("")) {
            enabled = false;
        }
        // Both enabled and clickable are set, because initViews started the button with clickable
        // false.
        loginButton.setEnabled(enabled);
        loginButton.setClickable(enabled);
    }

    /**
     * true means idle and false means busy. On true the button is recomputed from the fields, not
     * simply enabled.
     */
    public void setInputsEnabled(boolean enabled) {
        if (enabled) {
            updateLoginButton();
            loginButton.setText(R.string.login);
            emailInput.setEnabled(true);
            passwordInput.setEnabled(true);
            delBtn.setEnabled(true);
            // loadLayout is visible only while a request is running.
            loadLayout.setVisibility(View.GONE);
        } else {
            // Disabled without checking the fields, so a second tap cannot start another login
            // while one is running.
            loginButton.setEnabled(false);
            loginButton.setClickable(false);
            loginButton.setText(R.string.login_send);
            emailInput.setEnabled(false);
            passwordInput.setEnabled(false);
            delBtn.setEnabled(false);
            loadLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same bounds check as the other account screens: true only for an EditText touched
     * strictly outside its window rectangle.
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
            // The edges count as outside. A field at left 40, top 300, width 600 and height 120
            // spans 40 < x < 640 and 300 < y < 420, so a touch at x 40 or y 420 counts as outside.
            outside = !((event.getX() > left) && (event.getX() < right)
                    && (event.getY() > top) && (event.getY() < bottom));
        }
        return outside;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On ACTION_DOWN outside the focused field, hide the keyboard; the touch is still
        // dispatched normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The focused view may be any view, but isTouchOutside is false for anything but an
            // EditText, so the keyboard stays in that case.
            View view = getCurrentFocus();
            if (view != null && isTouchOutside(view, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Flags 0 hide the keyboard whether it was shown explicitly or implicitly.
                    imm.hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
                }
            }
            // ACTION_DOWN returns here after the normal dispatch.
            return super.dispatchTouchEvent(event);
        }
        // Other actions take the same steps as Activity's default dispatch: the window first, then
        // onTouchEvent when no view consumes the event.
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancel leaves the screen as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {// 注册回调
                // A successful registration counts as a login: pass RESULT_OK up and close.
                setResult(RESULT_OK);
                finish();
            } else if (requestCode == 2) {// 忘记密码回调
                // Expects a non-null data Intent with RESULT_OK. A missing or empty "email" leaves
                // the field as it was.
                String s = data.getStringExtra("email");
                if (!TextUtils.isEmpty(s)) {
                    // Goes through the watcher, so the delete and login buttons update.
                    emailInput.setText(s);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Closes with no result set, so the caller sees RESULT_CANCELED.
        if (v.getId() == R.id.quit) {// 退出
            finish();
        } else if (v.getId() == R.id.del_reg) {
            // Clearing also fires the watcher, which disables login.
            emailInput.setText("");
            // Also hidden here directly, although the watcher hides it as well once the text is
            // empty.
            delBtn.setVisibility(View.GONE);
        } else if (v.getId() == R.id.login_tv) {// 登录
            String s = String.valueOf(emailInput.getText());
            // The same rule as updateLoginButton, checked again at tap time.
            if (!s.contains("@") || passwordInput.getText().toString().equals("")) {
                // 格式不对时
                Toast.makeText(this, R.string.correct_num, Toast.LENGTH_LONG).show();
            } else {
                // Lock before the request; every non-success path in doLogin calls
                // setInputsEnabled(true).
                setInputsEnabled(false);
                doLogin();
            }
        } else if (v.getId() == R.id.reg) {// 注册
            intent.setClass(LoginActivity.this, EmailRegisterActivity.class);
            // Request codes 1 and 2 must match the checks in onActivityResult.
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.forget) {// 忘记密码
            intent.setClass(LoginActivity.this, ForgetActivity.class);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede initViews, which looks up its views in this layout.
        setContentView(R.layout.activity_login_email);
        // addTextWatchers needs the views found in initViews.
        initViews();
        addTextWatchers();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing keeps a late reply from touching this destroyed screen; disposing a finished
        // request does nothing.
        if (loginDisposable != null) {
            loginDisposable.dispose();
        }
    }
}
