/*
 * Lets a user attach a phone number to their account: a verification code is requested for the
 * typed number, and a bind call then sends the number, the code and the token that came back with
 * the code. Text watchers re-run updateBindButton on every edit, so binding is enabled only for an
 * 11-character number with a non-empty code. requestCode stores codeToken and starts ResendTimer,
 * which controls the get-code button for 60 seconds, so a successful requestCode must come before
 * bindPhone for codeToken to be set. setLoadingState locks the form while the bind request runs,
 * and the type extra decides whether skipping or backing out reports the login flow as finished.
 */
package com.lordavia.commonui.account.act;

import android.content.Context;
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

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 绑定手机号页
 */
public class PhoneBindActivity extends CommonBaseActivity implements View.OnClickListener {

    private EditText passwordInput;
    private EditText phoneInput, codeInput, passwordTwoInput;
    private TextView getCodeButton;
    private TextView bindButton;
    private ResendTimer timer;
    /**
     * Token from the last successful sendCode reply; it stays null until one succeeds and is
     * passed unchanged to bindPhone.
     */
    private String codeToken;
    private LinearLayout loadLayout;
    private boolean correctNum;

    /**
     * Read from the launching intent, where -1 (the default when the extra is missing) marks the
     * standalone case: skip is shown, and leaving notifies the user manager that login finished.
     */
    private short type;
    private ImageButton clearButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_bind);
        initViews();
        addTextWatchers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so onTick and onFinish no longer touch views of a destroyed screen;
        // initViews always builds the timer during onCreate, so it is non-null here.
        timer.cancel();
    }

    private void initViews() {
        type = getIntent().getShortExtra("type", (short) -1);
        String phone = getIntent().getStringExtra("phone");
        View skipView = findViewById(R.id.skip);
        // Skip is offered only when no type was passed, the same test onBackPressed uses.
        if (type == -1) {
            skipView.setVisibility(View.VISIBLE);
        } else {
            skipView.setVisibility(View.GONE);
        }

        loadLayout = findViewById(R.id.load);
        clearButton = findViewById(R.id.del_reg);
        getCodeButton = findViewById(R.id.get_code);
        passwordInput = findViewById(R.id.password_input);
        passwordTwoInput = findViewById(R.id.password_input_two);
        codeInput = findViewById(R.id.code_input);
        phoneInput = findViewById(R.id.phone_input);
        ImageView userAgreement = findViewById(R.id.is_user_agreement);
        bindButton = findViewById(R.id.bind_phone);
        // Starts unclickable; updateBindButton enables it once the phone and code qualify.
        bindButton.setClickable(false);
        // 60000 ms in total with 1000 ms ticks, so the button label starts near (60) and counts
        // down about once a second.
        timer = new ResendTimer(60000, 1000);
        clearButton.setVisibility(View.GONE);
        findViewById(R.id.user_agreement).setOnClickListener(this);
        clearButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        phoneInput.setOnClickListener(this);
        codeInput.setOnClickListener(this);
        passwordInput.setOnClickListener(this);
        findViewById(R.id.quit).setOnClickListener(this);
        userAgreement.setOnClickListener(this);
        skipView.setOnClickListener(this);
        // Runs before addTextWatchers, so this prefilled text does not refresh the clear button or
        // the bind button state.
        phoneInput.setText(phone);
    }

    private void addTextWatchers() {
        phoneInput.addTextChangedListener(new TextWatcher() {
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
                // An empty field hides the clear button, and any text shows it.
                if (!s.toString().equals("")) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                // Every watcher funnels into updateBindButton, so the button follows each edit.
                updateBindButton();
            }
        });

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
                updateBindButton();
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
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
                updateBindButton();
            }
        });
    }


    private void bindPhone() {
        // Locks the form and shows the loading overlay before the request; onNext and onError both
        // restore it with setLoadingState(true).
        setLoadingState(false);
        CommonApi.getUserManager().bindPhone(phoneInput.getText().toString(),
                codeInput.getText().toString(),
                codeToken).subscribe(new Observer<ResponseResult<User2>>() {
            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("PhoneBindActivity loadData onSubscribe.");
            }

            @Override
            public void onNext(ResponseResult<User2> data) {
                setLoadingState(true);
                switch (data.getCode()) {

                    // On code 0, copies the bound number into the cached user and saves it before
                    // closing the screen.
                    case 0:
                        User2 user2 = CommonApi.getUserManager().getUser();
                        user2.setMobile(phoneInput.getText().toString());
                        CommonApi.getUserManager().saveUser(user2);
                        finish();
                        break;
                    // Other codes keep the screen open and show a toast chosen by code, and
                    // unknown codes fall back to the same message as 1111.
                    case 1111:
                        Toast.makeText(PhoneBindActivity.this, R.string.email_no, Toast.LENGTH_LONG).show();
                        break;
                    case 1000:
                        Toast.makeText(PhoneBindActivity.this, R.string.code_past, Toast.LENGTH_LONG).show();
                        break;
                    case 1010:
                        Toast.makeText(PhoneBindActivity.this, R.string.phone_registered, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(PhoneBindActivity.this, R.string.email_no, Toast.LENGTH_LONG).show();
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {
                // A transport error restores the form, shows the toast and closes the screen,
                // unlike the server replies handled in onNext, which leave it open.
                setLoadingState(true);
                Toast.makeText(PhoneBindActivity.this, R.string.email_no, Toast.LENGTH_LONG).show();
                finish();
                Logger.error("PhoneBindActivity loadData onError.", e);

            }

            @Override
            public void onComplete() {
                Logger.debug("PhoneBindActivity loadData onSubscribe.");

            }
        });

    }


    /**
     * 设置所有可点击项是否可点击, 并设置加载中的状态
     *
     * @param isNormal true为正常状态, false为加载中
     */
    private void setLoadingState(boolean isNormal) {
        // Only the phone and password fields are toggled here, so the code field stays editable
        // while loading.
        if (isNormal) {
            updateBindButton();
            bindButton.setEnabled(true);
            bindButton.setClickable(true);
            phoneInput.setEnabled(true);
            passwordInput.setEnabled(true);
            clearButton.setEnabled(true);
            loadLayout.setVisibility(View.GONE);
        } else {
            bindButton.setEnabled(false);
            bindButton.setClickable(false);
            phoneInput.setEnabled(false);
            passwordInput.setEnabled(false);
            clearButton.setEnabled(false);
            loadLayout.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isValidPhone(String str) {
        // Only the length is checked, so any 11-character string passes whether or not it is all
        // digits: for example 12345678901 passes and a 10-digit string fails. A null argument
        // throws NullPointerException.
        return str.length() == 11;
    }

    /**
     * 根据手机号和验证码的内容是否符合要求, 设置绑定按钮的可按状态
     */
    private void updateBindButton() {
        // Enabled and clickable are set together, so both the look of the button and click
        // delivery follow the same rule.
        if (isValidPhone(phoneInput.getText().toString())
                && !codeInput.getText().toString().equals("")) {
            bindButton.setEnabled(true);
            bindButton.setClickable(true);
        } else {
            bindButton.setEnabled(false);
            bindButton.setClickable(false);
        }
    }

    /**
     * 请求发送验证码
     */
    public void requestCode() {
        // onClick has already shown the sending label and made the get-code button unclickable;
        // every branch below except success restores it, while success hands control of the button
        // to the timer.
        CommonApi.getApi().sendCode(phoneInput.getText().toString(), 2)
                .subscribe(new Observer<ResponseResult<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.debug("PhoneBindActivity loadData onSubscribe.");
                    }

                    @Override
                    public void onNext(ResponseResult<String> data) {
                        // A 1010 reply shows the phone_registered message and re-arms the button
                        // without starting the countdown.
                        if (data.getCode() == 1010) {
                            getCodeButton.setTextColor(Color
                                    .parseColor("#FFBE32"));
                            getCodeButton.setClickable(true);
                            getCodeButton.setText(R.string.get_code);
                            Toast.makeText(PhoneBindActivity.this, R.string.phone_registered, Toast.LENGTH_LONG).show();
                        } else if (data.getCode() == 0) {
                            correctNum = true;
                            // codeToken is replaced only on success, so a later failed request
                            // keeps the previous token.
                            codeToken = data.getData();
                            timer.start();
                        } else {
                            correctNum = true;
                            getCodeButton.setTextColor(Color
                                    .parseColor("#FFBE32"));
                            getCodeButton.setClickable(true);
                            getCodeButton.setText(R.string.get_code);
                            Toast.makeText(PhoneBindActivity.this, R.string.correct_phone, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network failure restores the button in the same way as a rejected
                        // reply, so the user can retry at once.
                        getCodeButton.setTextColor(Color.parseColor("#FFBE32"));
                        getCodeButton.setClickable(true);
                        getCodeButton.setText(R.string.get_code);
                        Toast.makeText(PhoneBindActivity.this, R.string.code_no, Toast.LENGTH_LONG).show();
                        Logger.error("PhoneBindActivity loadData onError.", e);
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("PhoneBindActivity loadData onSubscribe.");

                    }
                });
    }

    //获取验证码倒计时
    class ResendTimer extends CountDownTimer {
        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the button becomes clickable again with a retry label.
            getCodeButton.setTextColor(Color.parseColor("#FFBE32"));
            getCodeButton.setText("重新获取");
            getCodeButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick sets the waiting look and the unclickable state again, then shows whole
            // seconds through integer division: for example, 45300 ms left shows (45).
            getCodeButton.setTextColor(Color.parseColor("#676970"));
            getCodeButton.setClickable(false);
            getCodeButton.setText("(" + millisUntilFinished / 1000 + ") ");
        }
    }

    /**
     * 判断点击事件的位置是否在EditText之外
     *
     * @return true表示在EditText之外
     */
    public boolean isOutsideEditText(View view, MotionEvent event) {
        // Returns false for a null or non-EditText view, so the keyboard is only hidden when an
        // input field holds focus.
        boolean outside = false;
        if (view != null && (view instanceof EditText)) {
            int[] location = {0, 0};
            // Window coordinates of the view are compared with the event position that the
            // activity receives in dispatchTouchEvent, which uses the same window frame.
            view.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + view.getHeight(), right = left
                    + view.getWidth();
            // Bounds are strict, so a touch exactly on an edge counts as outside: with left 0 and
            // width 100, an x of 0 or 100 is outside and 50 is inside.
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                outside = false;
            } else {
                outside = true;
            }
        }
        return outside;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN can hide the keyboard, and it still goes through normal dispatch so the
        // touch reaches its target.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view != null && isOutsideEditText(view, event)) {
                //收起键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }
        // Other actions follow the default activity dispatch: the window gets the event first, and
        // onTouchEvent sees it only if no view consumed it.
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only the standalone flow (type -1) reports login completion when backing out.
        if (type == -1) {
            CommonApi.getUserManager().notifyLoginFinished();
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.quit) {
            onBackPressed();
        } else if (id == R.id.del_reg) {
            // Clearing the text also fires the phone watcher, which hides the clear button and
            // disables binding, so the explicit hide repeats that.
            phoneInput.setText("");
            clearButton.setVisibility(View.GONE);
        } else if (id == R.id.get_code) {
            if (!canSubmit()) {
                return;
            }
            // The phone is checked again here because the watchers never disable the get-code
            // button.
            if (isValidPhone(phoneInput.getText().toString())) {
                // The button is locked before the request, so repeated taps cannot start a second
                // code request while one is pending.
                getCodeButton.setTextColor(Color.parseColor("#676970"));
                getCodeButton.setClickable(false);
                getCodeButton.setText(R.string.send_in);
                requestCode();
            } else {
                Toast.makeText(this, R.string.correct_phone, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.bind_phone) {
            if (!canSubmit()) {
                return;
            }
            if (isValidPhone(phoneInput.getText().toString())
                    && !codeInput.getText().toString().equals("")) {
                // The two password fields must match before binding, although only the phone, the
                // code and codeToken are sent.
                if (passwordInput.getText().toString().equals(passwordTwoInput.getText().toString())) {
                    bindPhone();
                } else {
                    Toast.makeText(this, R.string.password_two_no, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.correct_num, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.user_agreement) {
            // 用户协议点击不做处理
        } else if (id == R.id.skip) {
            // Skip reports login completion without binding and closes the screen; the view is
            // visible only when type is -1.
            CommonApi.getUserManager().notifyLoginFinished();
            finish();
        }
    }

    private boolean canSubmit() {
        return true;
    }
}
