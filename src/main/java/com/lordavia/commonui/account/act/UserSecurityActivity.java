/*
 * Lets a signed-in user delete their account from a security settings screen. onCreate inflates
 * the layout, sets the toolbar title and wires the views in initViews. Tapping the delete entry
 * opens a ConfirmDialog, and confirming there opens a second warning AlertDialog. Only that
 * dialog's ok button calls deleteAccount. deleteAccount sends writeOff through the user manager,
 * shows a loading view while it runs, and either clears the stored user and finishes or shows a
 * failure toast. loadingView is shared between initViews and the request callbacks, so initViews
 * must run before any deletion can start.
 */
package com.lordavia.commonui.account.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.R;
import com.lordavia.commonui.dialog.ConfirmDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 用户信息安全界面
 */

public class UserSecurityActivity extends CommonBaseActivity implements View.OnClickListener {
    /**
     * Loading overlay found in initViews; made visible when the request starts and hidden again on
     * success, on a non-zero code and on error.
     */
    private View loadingView;

    /**
     * Success is judged only by a response code of 0; every other code and every stream error
     * leads to the same failure toast.
     */
    private void deleteAccount() {
        loadingView.setVisibility(View.VISIBLE);
        CommonApi.getUserManager().writeOff()
                .subscribe(new Observer<ResponseResult<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ResponseResult<String> responseResult) {
                        if (responseResult.getCode() == 0) {
                            // The stored user info is cleared through the user manager before the
                            // success toast and finish, so the screen closes only after that step.
                            CommonApi.getUserManager().clearUserInfo();
                            Toast.makeText(UserSecurityActivity.this, R.string.write_off_yes, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(UserSecurityActivity.this, R.string.write_off_no, Toast.LENGTH_LONG).show();
                        }
                        // Runs after both branches; on success the activity is already finishing.
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(UserSecurityActivity.this, R.string.write_off_no, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        View deleteAccount = findViewById(R.id.delete_account);
        deleteAccount.setOnClickListener(this);
        // With no current user there is nothing to delete, so the entry is hidden instead of being
        // wired to a request that would run without a user.
        if (CommonApi.getUserManager().getUser() == null) {
            deleteAccount.setVisibility(View.GONE);
        }
        // Must be assigned here, because deleteAccount dereferences it and can only be reached
        // through a click after this method has run.
        loadingView = findViewById(R.id.load);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.delete_account) {
            // The first confirmation does not delete anything; its onConfirm opens a second
            // warning dialog, giving two steps before the request.
            ConfirmDialog confirmDialog = new ConfirmDialog(UserSecurityActivity.this, getResources().getString(R.string.is_write_off), new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // The positive button is labelled cancel and does nothing; the negative
                    // button, labelled ok, is the one that calls deleteAccount. Keep this mapping
                    // in mind when editing. Colours come from HTML font tags passed through
                    // Html.fromHtml.
                    AlertDialog warnDialog=new AlertDialog.Builder(UserSecurityActivity.this, R.style.uikit_warm_dialog_theme)
                            .setTitle(Html.fromHtml("<font color=\"#E62121\">" + getString(R.string.warning) + "</font>"))
                            .setMessage(Html.fromHtml("<font color=\"#696868\">" + getString(R.string.warning_write_off)+ "</font>"))
                            .setIcon(R.drawable.warning)
                            .setPositiveButton(Html.fromHtml("<font color=\"#056de8\">" + getString(R.string.cancel) + "</font>"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setNegativeButton(Html.fromHtml("<font color=\"#696868\">" + getString(R.string.ok) + "</font>"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteAccount();
                                }
                            }).create();
                      warnDialog.show();
                }

                @Override
                public void onCancel() {

                }
            });
            // An outside tap closes the dialog without calling either callback, because
            // ConfirmDialog calls them only from its buttons.
            confirmDialog.setCanceledOnTouchOutside(true);
            confirmDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, since findViewById there returns null without
        // it.
        setContentView(R.layout.activity_user_security);
        setToolbarTitle(R.string.user_security);
        initViews();
    }
}
