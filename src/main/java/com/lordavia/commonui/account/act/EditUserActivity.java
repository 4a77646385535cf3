/*
 * Edits a single text value, passed in through the "value" intent extra, and submits it as the
 * user's nickname. onCreate calls initViews, which binds the views and loads the cached user,
 * before readExtras, which fills the input using those views. Each edit refreshes the length
 * counter and the confirm and clear controls through updateButtons. Confirming calls submitUser,
 * which shows the loading layout and, on code 0, writes the nickname into the cached user, saves
 * it and closes the screen. A tap outside the focused text field hides the soft keyboard.
 */
package com.lordavia.commonui.account.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.R;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

/**
 * 修改用户信息的界面
 */
public class EditUserActivity extends CommonBaseActivity implements View.OnClickListener {

    private TextView counterView, okView;
    private EditText nameInput;
    private ImageButton clearButton;
    private LinearLayout loadLayout;
    /**
     * Value the screen opened with; updateButtons keeps confirm disabled while the input equals
     * it.
     */
    private String originalValue;
    private Activity activity;
    /**
     * Read once in initViews; if it is null, confirming sends nothing.
     */
    private User2 user;

    private void readExtras() {
        Intent intent = this.getIntent();
        int type = intent.getIntExtra("type", -1);
        String value = intent.getStringExtra("value");
        // setText below runs before addTextChangedListener, so the prefill does not trigger
        // updateButtons and the controls start in the state the layout gives them.
        originalValue = value;
        if (!TextUtils.isEmpty(value)) {
            nameInput.setText(value);
            nameInput.setSelection(value.length());
        }
        // Shows the current length against 25, e.g. "Tom" gives "3/25"; the counter only displays
        // and does not cap input.
        counterView.setText(String.valueOf(nameInput.getText()).length() + "/25");
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 当前字数
                counterView.setText(String.valueOf(nameInput.getText()).length() + "/25");
                updateButtons();
            }
        });
    }

    private void initViews() {
        activity = this;
        user = CommonApi.getUserManager().getUser();
        counterView = findViewById(R.id.astrict);
        nameInput = findViewById(R.id.input);
        loadLayout = findViewById(R.id.load);
        okView = findViewById(R.id.ok);
        clearButton = findViewById(R.id.del_reg);
        clearButton.setOnClickListener(this);
        okView.setOnClickListener(this);
        nameInput.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    /**
     * Confirm is enabled only for non-empty text that differs from originalValue; clear is shown
     * whenever text is present. Example: original "Tom", input "Tom" shows clear but leaves
     * confirm disabled; "Tim" enables both. A null originalValue never equals the text, so any
     * non-empty input enables confirm.
     */
    private void updateButtons() {
        String s = String.valueOf(nameInput.getText());
        if (TextUtils.isEmpty(s)) {
            okView.setEnabled(false);
            clearButton.setVisibility(View.GONE);
        } else {
            okView.setEnabled(true);
            clearButton.setVisibility(View.VISIBLE);
        }
        if (s.equals(originalValue)) {
            okView.setEnabled(false);
        }
    }

    /**
     * 提交用户信息
     */
    private void submitUser(String imageKey, final String nickName, String email, int gender, final String birthday) {
        loadLayout.setVisibility(View.VISIBLE);
        // Only the nickname and the arguments given are sent; the second argument is always null
        // here.
        CommonApi.getUserManager().updateUserInfo(imageKey, null, nickName, email, gender, birthday)
                .subscribe(new Observer<ResponseResult<User2>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        Logger.debug("EditUserActivity onSubscribe.");
                    }

                    @Override
                    public void onNext(ResponseResult<User2> responseResult) {
                        // Codes not listed produce no toast, and the loading layout stays until
                        // onComplete or onError hides it.
                        switch (responseResult.getCode()) {
                            case 0:
                                loadLayout.setVisibility(View.GONE);
                                Toast.makeText(activity, R.string.user_yes, Toast.LENGTH_SHORT).show();
                                // Copies the accepted nickname into the cached user and saves it,
                                // so later reads of the saved user see the new name.
                                user.setE_name(nickName);
                                CommonApi.getUserManager().saveUser(user);
                                finish();
                                break;
                            case 1111:
                                loadLayout.setVisibility(View.GONE);
                                Toast.makeText(activity, R.string.user_no, Toast.LENGTH_SHORT).show();
                                break;
                            case 4444:
                                Toast.makeText(activity, R.string.user_no, Toast.LENGTH_SHORT).show();
                                break;
                            case 1010:// 邮箱被注册过
                                loadLayout.setVisibility(View.GONE);
                                Toast.makeText(activity, R.string.email_registered, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadLayout.setVisibility(View.GONE);
                        Logger.error("EditUserActivity onError.", e);
                        // Only I/O failures get a message on screen; other errors are just logged.
                        if (e instanceof IOException) {
                            Toast.makeText(EditUserActivity.this, R.string.request_network_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("EditUserActivity onSubscribe.");
                        loadLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Compares the event coordinates with the view's window-relative bounds using strict
     * inequalities, so a touch on the border counts as outside. Example: a field at (40,200) sized
     * 300x60 gives right 340 and bottom 260; a touch at (100,230) is inside and one at (100,270)
     * is outside. Returns false for any view that is not an EditText.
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
        // On a new press outside the focused field, the keyboard is hidden first and the event is
        // then dispatched normally, so the tapped view still receives it.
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
        // Other actions go to the window first and fall back to onTouchEvent when nothing consumed
        // them.
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();// 返回
        } else if (v.getId() == R.id.del_reg) {
            // 清空输入框
            clearButton.setVisibility(View.GONE);
            nameInput.setText("");
            okView.setEnabled(false);
        } else if (v.getId() == R.id.ok) {
            String s = String.valueOf(nameInput.getText());
            // Names over 128 characters are rejected with a toast and no request is sent.
            if (s.length() > 128) {
                Toast.makeText(this, R.string.name_too_long, Toast.LENGTH_LONG).show();
            } else {
                if (user != null) {
                    submitUser(null, String.valueOf(nameInput.getText()), null, user.getE_sex(), null);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);
        initViews();
        readExtras();
    }
}
