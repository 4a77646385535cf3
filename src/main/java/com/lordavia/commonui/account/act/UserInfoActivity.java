package com.lordavia.commonui.account.act;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bigkoo.pickerview.TimePickerView;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.bos.BosDispatcher;
import com.lordavia.commonapi.bos.BosTransfer;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.ToutiaoResponse;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.R;
import com.lordavia.commonui.dialog.PhotoPickerPopup;
import com.lordavia.commonui.dialog.SexPickerPopup;
import com.lordavia.commonui.util.HeadImageUtils;
import com.lordavia.core.component.AdBaseActivity;
import com.lordavia.core.helper.CoreHelper;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户信息页
 */


public class UserInfoActivity extends CommonBaseActivity implements View.OnClickListener {
    private Activity hostActivity;

    private LinearLayout loadingLayout;

    private UserInfoHandler handler;

    private ImageView userImageView;
    private TextView genderView;
    private TextView emailPhoneView;
    private TextView phoneEmailTitleView;
    private TextView birthDayView;
    private TextView nameView;


    private TimePickerView datePicker;

    private User2 user;
    private File cameraFile;// 照相机拍照得到的图片
    private Uri imageUri;
    private String fileKey = null;
    private String fileLocalPathName = "";
    private boolean isClose = false;


    private Uri outputFileUri;
    private String birthDay;

    boolean hasPass = true;
    Bitmap myJpg = null;

    private ProgressDialog progressDialog;


    /**
     * Holds the activity only weakly, so a message still queued after the page is destroyed is
     * dropped instead of keeping the activity alive.
     */
    private static class UserInfoHandler extends Handler {

        private final WeakReference<UserInfoActivity> mActivity;

        public UserInfoHandler(UserInfoActivity activity) {
            mActivity = new WeakReference<UserInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }
            UserInfoActivity activity = mActivity.get();
            // Message 0 is the only one handled. It is sent after a successful avatar upload.
            if (msg.what == 0) {
                activity.refreshUserInfo();
                activity.loadingLayout.setVisibility(View.GONE);
                Toast.makeText(activity, R.string.user_yes, Toast.LENGTH_LONG).show();
            }


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setToolbarTitle(R.string.user_info);
        handler = new UserInfoHandler(this);
        initViews();
        // The user must be loaded before setupBirthdayPicker, which preselects the stored birthday
        // from it.
        user = CommonApi.getUserManager().getUser();
        refreshUserInfo();
        setupBirthdayPicker();
        fetchUser();
    }


    /**
     * 拉取用户数据
     */
    private void fetchUser() {
        CommonApi.getUserManager().refreshUser().subscribe(new Observer<ResponseResult<User2>>() {
            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("UserActivity getUser onSubscribe.");
            }

            @Override
            public void onNext(ResponseResult<User2> response) {
                // Only code 0 refreshes. The refresh reads the user from the user manager, not
                // from this response.
                if (response.getCode() == 0) {
                    refreshUserInfo();
                }
            }

            @Override
            public void onError(Throwable t) {
                Logger.errorWithThrowable("UserActivity getUser onError.", t);
            }

            @Override
            public void onComplete() {
                Logger.debug("UserActivity getUser onComplete.");
                // The loading layout is hidden only on completion. It is not hidden on error.
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    // 初始化生日选择器
    private void setupBirthdayPicker() {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        Calendar startDate = Calendar.getInstance();
        startDate.set(1900, 1, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // ta.getColor indexes follow the order of this attribute array. The array is recycled once
        // all three colors have been read.
        TypedArray ta = obtainStyledAttributes(new int[]{
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary,
                R.attr.uikitColorPopBg
        });
        int textColorPrimaryColor = ta.getColor(0, Color.BLACK);
        int textColorSecondaryColor = ta.getColor(1, Color.BLACK);
        int colorPopBg = ta.getColor(2, Color.BLACK);
        ta.recycle();
        datePicker = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar months are zero-based, hence the +1. Fields are not zero-padded, so 7
                // March 1990 becomes "1990-3-7".
                birthDay = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
                birthDayView.setText(birthDay);

                // The current sex is sent along, so that a birthday change keeps the stored sex
                // unchanged.
                if (user != null) {
                    updateUserInfo(null, null, null, user.getE_sex(), birthDay);
                }
            }
        })
                .isCenterLabel(false)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setBgColor(colorPopBg)
                .setTitleBgColor(colorPopBg)
                .setOutSideCancelable(true)
                .setSubmitColor(textColorPrimaryColor)
                .setCancelColor(textColorSecondaryColor)
                .setTextColorCenter(textColorPrimaryColor)
                .setContentSize(20)
                .setRangDate(startDate, endDate)
                .setDate(endDate)
                .setLineSpacingMultiplier(1.8f)
                .build();
        Calendar selectedDate = Calendar.getInstance();

        if (user != null && !TextUtils.isEmpty(user.getE_birthday())) {
            String birthDay = user.getE_birthday();
            // A stored birthday may carry a time part, so "1990-03-07T00:00:00" is cut to
            // "1990-03-07" before parsing.
            if (birthDay.contains("T")) {
                birthDay = birthDay.split("T")[0];
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date birthDate = null;
            try {
                birthDate = sdf.parse(birthDay);
                if (birthDate != null) {
                    selectedDate.setTime(birthDate);
                }
                // If parsing fails, this preselection step is skipped.
                datePicker.setDate(selectedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void initViews() {
        hostActivity = this;
        loadingLayout = findViewById(R.id.load);
        userImageView = findViewById(R.id.user_img);
        emailPhoneView = findViewById(R.id.tv_email_phone);
        phoneEmailTitleView = findViewById(R.id.tv_phone_email_title);
        genderView = findViewById(R.id.tv_gender);
        birthDayView = findViewById(R.id.tv_birthDay);
        nameView = findViewById(R.id.tv_name);

        findViewById(R.id.back).setOnClickListener(this);

        findViewById(R.id.ll_sex).setOnClickListener(this);
        findViewById(R.id.ll_birth).setOnClickListener(this);
        findViewById(R.id.ll_user_img).setOnClickListener(this);
        findViewById(R.id.ll_nickName).setOnClickListener(this);
        findViewById(R.id.ll_email_phone).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
        findViewById(R.id.ll_security).setOnClickListener(this);

    }

    private void checkAndUploadAvatar() {
        try (InputStream cropped = getContentResolver().openInputStream(outputFileUri)) {
            // Reads the cropped file that startCrop wrote to outputFileUri. If it cannot be
            // opened, the detection request is never sent and only the progress dialog is closed.
            String base64 = HeadImageUtils.bitmapToBase64(BitmapFactory.decodeStream(cropped));
            CommonApi.getImageCensor().detectImage(base64)
                    .subscribe(new Observer<ToutiaoResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(ToutiaoResponse response) {
                            // Error 2 clears the stored token value. The result still counts as a
                            // failure below, because only error 0 can pass.
                            if (response.getError() == 2) {//Token异常,重新请求
                                LocalStore.getInstance().putString("KEY_TOUTIAO_TOKEN_ESPIRESAt", "");
                                Logger.debugWithTag("ToutiaoResponse", "Token异常,重新请求");
                            }
                            // Each response starts from a pass. Any hit in the predicts list, or
                            // any error code other than 0, turns it into a failure. An empty
                            // predicts list with error 0 counts as a pass.
                            hasPass = true;
                            if (response.getError() == 0) {
                                for (int i = 0; i < response.getPredicts().size(); i++) {
                                    if (response.getPredicts().get(i).isHit()) {
                                        hasPass = false;
                                        Toast.makeText(UserInfoActivity.this, R.string.user_no, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                hasPass = false;
                                Toast.makeText(UserInfoActivity.this, R.string.user_err, Toast.LENGTH_LONG).show();
                            }
                            Logger.debug("ToutiaoResponse detection:" + hasPass);
                            dismissProgress();
                            if (hasPass) {
                                try (InputStream shown = getContentResolver().openInputStream(outputFileUri)) {
                                    // The same crop output is decoded again here for display. Its
                                    // path becomes the source file that uploadAvatar sends.
                                    fileLocalPathName = outputFileUri.getPath();
                                    myJpg = BitmapFactory.decodeStream(shown);
                                    userImageView.setImageBitmap(myJpg);
                                    // fileKey must be set before uploadAvatar, which builds the
                                    // server path from it. It is cleared again after either a
                                    // successful upload or a failed one.
                                    fileKey = CommonApi.getUserManager().createHeadImageKey();
                                    uploadAvatar(user);
                                } catch (IOException e) {
                                    dismissProgress();
                                    Logger.errorWithThrowable("裁剪图片出错。", e);
                                    Toast.makeText(UserInfoActivity.this, R.string.user_err, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            hasPass = false;
                            dismissProgress();
                            Toast.makeText(UserInfoActivity.this, R.string.user_err, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (IOException e) {
            dismissProgress();
            e.printStackTrace();
        }

    }

    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 启动android自带的照相机拍照
        try {
            // A millisecond timestamp keeps capture file names apart within head_temp.
            cameraFile = new File(JsonCache.getDir("head_temp"), Calendar.getInstance().getTimeInMillis() + ".png");// 随便命名，只要不重复即可
            // Below Lollipop a plain file URI is passed to the camera. Otherwise a FileProvider
            // content URI is used, whose authority is applicationId plus ".fileprovider" and must
            // match the provider declared for the app.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                imageUri = Uri.fromFile(cameraFile);
            } else {
                imageUri = FileProvider.getUriForFile(this, CommonApi.getInstance().getConfig().getApplicationId() + ".fileprovider", cameraFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 上传头像（上传成功后调用更新用户信息）。
     */
    private void uploadAvatar(User2 user) {
        File file = new File(fileLocalPathName);
        String serverPath = CommonApi.getInstance().getConfig().getHuaweiHeadBaseBosUrl() + fileKey;

        BosDispatcher.getInstance().uploadFile(serverPath, file, new BosTransfer.TransferListener() {

            private void handleUploadSuccess(final File file) {
                // A null key means this upload's result has already been handled, so the success
                // path does nothing.
                if (fileKey == null) {
                    return;
                }
                // 成功上传文件，应用新的服务器头像名字
                if (!TextUtils.isEmpty(UserInfoActivity.this.user.getHead_portrait())) {
                    // 删除本地旧的头像
                    JsonCache.delete(new File(UserInfoActivity.this.user.getHead_portrait()));
                }

                // 应用本地头像文件路径对应的名字
                String headLocalName = User2.getHeadImgLocalName(UserInfoActivity.this.user.getId(), fileKey);
                File newImageFile = new File(HeadImageUtils.getHeadCacheDir(), headLocalName);
                JsonCache.copyFile(file.getPath(), newImageFile.getPath());
                UserInfoActivity.this.user.setHead_portrait(newImageFile.toString());

                // Only the image key and the current sex are passed. Name, email and birthday stay
                // null and are left unchanged locally.
                updateUserInfo(fileKey, null, null, UserInfoActivity.this.user.getE_sex(), null);

                // Clearing the key comes before the refresh message. Message 0 refreshes the page,
                // hides the loading layout and shows the success toast.
                fileKey = null;
                // 刷新页面信息
                handler.sendEmptyMessage(0);
            }

            private void handleUploadError() {
                loadingLayout.setVisibility(View.GONE);
                fileKey = null;
                Toast.makeText(hostActivity, R.string.network_error, Toast.LENGTH_LONG).show();
                Logger.error("图片上传失败:");
            }

            @Override
            public void onError() {
                // Both transfer callbacks hand their work to the main thread, because they touch
                // views and show toasts.
                UserInfoActivity.this.runOnUiThread(() -> handleUploadError());
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete() {
                UserInfoActivity.this.runOnUiThread(() -> handleUploadSuccess(file));
            }
        });

    }

    private void showAvatarDialog() {
        new PhotoPickerPopup(this, new PhotoPickerPopup.PhotoPickerListener() {
            @Override
            public void onAlbumSelected() {
                requestImageSource(0);
            }

            @Override
            public void onPhotographSelected() {
                requestImageSource(1);
            }
        }).showWithDim();
    }

    private void showSexDialog() {
        new SexPickerPopup(this).showWithDim();
    }

    private void refreshUserInfo() {
        // This is also reached from network callbacks and handler messages, so a destroyed page
        // must not be updated.
        if (isDestroyed()) {
            return;
        }
        user = CommonApi.getUserManager().getUser();
        if (user != null) {
            nameView.setText(user.getE_name());

            // 如果是邮箱用户，则直接显示为email，否则如果已绑定手机起直接显示手机号，否则显示“未绑定手机”
            if (TextUtils.isEmpty(user.getEmail())) {
                phoneEmailTitleView.setText(R.string.phone);
                if (TextUtils.isEmpty(user.getMobile())) {
                    emailPhoneView.setText(R.string.phone_bind);
                } else {
                    emailPhoneView.setText(user.getMobile());
                }
            } else {
                emailPhoneView.setText(user.getEmail());
                phoneEmailTitleView.setText(R.string.email);

            }
            int sex = user.getE_sex();
            // 0, 1 and -1 are the only mapped values. Any other value leaves the gender text as it
            // was.
            switch (sex) {
                case 0: {
                    genderView.setText(R.string.man);
                    break;
                }
                case 1: {
                    genderView.setText(R.string.women);
                    break;
                }
                case -1: {
                    genderView.setText(R.string.keep_secret);
                    break;
                }
            }
            if (!TextUtils.isEmpty(user.getE_birthday())) {
                String birthDay = user.getE_birthday();
                if (birthDay.contains("T")) {
                    birthDay = birthDay.split("T")[0];
                }
                birthDayView.setText(birthDay);
            }

            HeadImageUtils.loadHeadImage(user, this, userImageView);
        } else {
            // With no user, login is started once and the page closes. isClose keeps a later
            // refresh from starting login again.
            if (!isClose && !destroyed) {
                CommonApi.getUserManager().startLogin(this);
                exitPage();
            }
        }
    }

    private void startCrop(Uri imageUri) {
        // The crop result goes to a file URI in head_temp, named by millisecond timestamp.
        // checkAndUploadAvatar and uploadAvatar both read from this URI later.
        outputFileUri = Uri.fromFile(new File(JsonCache.getDir("head_temp"), System.currentTimeMillis() + ".jpeg"));

        UCrop uCrop = UCrop.of(imageUri, outputFileUri)

                // 默认裁剪区域为正方形
                .withAspectRatio(1f, 1f)

                // 设置裁剪图片大小
                .withMaxResultSize(300, 300);

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setAllowedGestures(UCropActivity.ALL, UCropActivity.ALL, UCropActivity.ALL);

        options.setMaxScaleMultiplier(20);
        options.setShowCropFrame(true);
        uCrop.withOptions(options);

        // Request code 2 leads to the crop branch of onActivityResult.
        uCrop.start(this, 2);
    }

    /*
    is OutsideEditTextTouched
     */
    public boolean isTouchOutsideEditText(View v, MotionEvent event) {
        boolean isTouchOutside = false;
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                isTouchOutside = false;
            } else {
                isTouchOutside = true;
            }
        }
        return isTouchOutside;
    }

    /**
     * 0 means the album and 1 means the camera. On SDK 33 and above, READ_MEDIA_IMAGES is
     * requested instead of READ_EXTERNAL_STORAGE.
     */
    public void requestImageSource(int imageSourceType) {
        Map<String, String> desc = new HashMap<>();

        switch (imageSourceType) {
            case 0: {
                if (Build.VERSION.SDK_INT < 33) {
                    desc.put(Manifest.permission.READ_EXTERNAL_STORAGE, getStringRes(com.lordavia.core.R.string.desc_read_external_storage));
                } else {
                    desc.put(Manifest.permission.READ_MEDIA_IMAGES, getStringRes(R.string.desc_read_media_image));
                }
                requestPermissionsWithDesc(0, desc, new AdBaseActivity.PermissionCallback() {
                    @Override
                    public void onResult(int requestCode, List<String> allow, List<String> refuses, boolean fromSystem) {
                        // The picker opens only if one of the read permissions was granted. A
                        // refusal does nothing.
                        if (allow.contains(Manifest.permission.READ_EXTERNAL_STORAGE) || allow.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                                    .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, 1);
                        }
                    }
                }, false);
                break;
            }
            case 1: {
                if (Build.VERSION.SDK_INT < 33) {
                    desc.put(Manifest.permission.READ_EXTERNAL_STORAGE, getStringRes(com.lordavia.core.R.string.desc_read_external_storage));
                } else {
                    desc.put(Manifest.permission.READ_MEDIA_IMAGES, getStringRes(R.string.desc_read_media_image));
                }
                desc.put(Manifest.permission.CAMERA, getStringRes(R.string.desc_camera_photo_heard));
                requestPermissionsWithDesc(0, desc, new AdBaseActivity.PermissionCallback() {
                    @Override
                    public void onResult(int requestCode, List<String> allow, List<String> refuses, boolean fromSystem) {
                        // The camera starts only when both a read permission and CAMERA were
                        // granted.
                        if ((allow.contains(Manifest.permission.READ_EXTERNAL_STORAGE) || allow.contains(Manifest.permission.READ_MEDIA_IMAGES))
                                && allow.contains(Manifest.permission.CAMERA)) {
                            launchCamera();
                        }
                    }
                }, false);
                break;
            }
        }

    }

    /*
    touch event
     */

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v;
        // Only ACTION_DOWN can hide the keyboard. Other actions go to the window first and fall
        // back to onTouchEvent when nothing consumes them.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            /*
           get the currently focused control
            */
            v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                //关闭输入法
                InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mInputMethodManager != null) {
                    mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    public void updateUserInfo(String imageKey, String name, String email, int sex, String birthday) {

        loadingLayout.setVisibility(View.VISIBLE);

        // An image type is sent only together with an image key.
        String imageType = null;
        if (imageKey != null) {
            imageType = "huawei";
        }

        CommonApi.getUserManager().updateUserInfo(imageKey, imageType, name, email, sex, birthday)
                .subscribe(new Observer<ResponseResult<User2>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.debug("UserActivity onSubscribe.");
                    }

                    @Override
                    public void onNext(ResponseResult<User2> response) {
                        if (isDestroyed()) {
                            return;
                        }
                        switch (response.getCode()) {
                            case 0:
                                // 服务器返回成功
                                // 首先更新本地用户数据库中对应用户数据
                                User2 user = response.getData(); // 可能为null
                                // If the server returns no user, the local user is patched
                                // instead. Empty name, email or birthday values are skipped, but
                                // sex is always applied.
                                if (user == null) {
                                    // 仍使用原用户信息
                                    user = CommonApi.getUserManager().getUser();
                                    if (!TextUtils.isEmpty(name)) {
                                        user.setE_name(name);
                                    }
                                    if (!TextUtils.isEmpty(email)) {
                                        user.setEmail(email);
                                    }
                                    if (!TextUtils.isEmpty(birthday)) {
                                        user.setE_birthday(birthday);
                                    }
                                    user.setE_sex(sex);
                                }
                                Toast.makeText(hostActivity, R.string.user_yes, Toast.LENGTH_LONG).show();

                                // The image key is stored on the user before saveUser. The refresh
                                // that follows then reads the saved copy.
                                if (!TextUtils.isEmpty(imageKey)) {
                                    // 更新用户头像信息
                                    user.setE_image(imageKey);
                                    loadingLayout.setVisibility(View.GONE);
                                } else {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                                CommonApi.getUserManager().saveUser(user);
                                refreshUserInfo();
                                break;
                            case 1010:
                                // 邮箱已被注册
                                loadingLayout.setVisibility(View.GONE);
                                Toast.makeText(hostActivity, R.string.email_registered, Toast.LENGTH_LONG).show();
                                break;
                            case 1111:
                                loadingLayout.setVisibility(View.GONE);
                                Toast.makeText(hostActivity, R.string.user_no, Toast.LENGTH_LONG).show();
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        loadingLayout.setVisibility(View.GONE);
                        Logger.errorWithThrowable("UserActivity onError.", t);
                        // Only IOException failures show a network toast. Other errors are just
                        // logged.
                        if (t instanceof IOException) {
                            Toast.makeText(UserInfoActivity.this, R.string.request_network_error, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("UserActivity onSubscribe.");
                    }
                });
    }

    /**
     * The dialog is created once, as indeterminate and not cancelable, and is then reused on later
     * calls.
     */
    public void showProgress(String title, String msg) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, title, msg, true, false);
        } else if (progressDialog.isShowing()) {
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
        }
        progressDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera branch checks that the capture file exists rather than looking at resultCode.
        if (requestCode == 0) { // 相机拍摄回调
            if (cameraFile != null && cameraFile.exists()) {
                startCrop(imageUri);
            }
        } else if (requestCode == 1) { // 图库回调
            if (data != null) {
                Uri returnUri = data.getData();
                if (returnUri != null) {
                    startCrop(returnUri);
                }
            }
        } else if (requestCode == 2) { // 裁剪
            if (resultCode == RESULT_OK && data != null) {
                showProgress("", getString(R.string.change_account_picture_tip));
                // Cropping succeeded, so the check and upload run off the main thread. The
                // progress dialog shown above stays up until a detection result, an error or a
                // failed file open calls dismissProgress.
                new Thread(() -> {
                    checkAndUploadAvatar();
                }).start();
            }
        } else if (requestCode == 3 || requestCode == 4) {
            refreshUserInfo();
        } else if (requestCode == 5) { // 登录验证
            if (!CommonApi.getUserManager().isLoggedIn()) {
                exitPage();
            }
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        if (v.getId() == R.id.back) {
            exitPage();
        } else if (v.getId() == R.id.ll_birth) {
            datePicker.show();
        } else if (v.getId() == R.id.ll_nickName) {
            intent.setClass(hostActivity, EditUserActivity.class);
            intent.putExtra("type", 0);
            intent.putExtra("value", String.valueOf(nameView.getText()));
            hostActivity.startActivityForResult(intent, 3);
        } else if (v.getId() == R.id.ll_user_img) {
            showAvatarDialog();
        } else if (v.getId() == R.id.ll_sex) {
            showSexDialog();
        } else if (v.getId() == R.id.ll_email_phone) {
            // The account kind decides between the email screen and the phone binding screen. Both
            // use request code 4.
            if (CoreHelper.getInstance().isEmailAccount()){
                intent.setClass(hostActivity, EmailActivity.class);
                intent.putExtra("type", (short) 0);
                if (!TextUtils.isEmpty(user.getEmail())) {
                    intent.putExtra("email", user.getEmail());
                }
            }else {
                intent.setClass(hostActivity, PhoneBindActivity.class);
                intent.putExtra("type", (short) 0);
                if (!TextUtils.isEmpty(user.getMobile())) {
                    intent.putExtra("phone", user.getMobile());
                }
            }
            hostActivity.startActivityForResult(intent, 4);
        } else if (v.getId() == R.id.logout) {
            // Logging out closes the page directly, without a refresh.
            CommonApi.getUserManager().logout(); // 退出登录
            exitPage();
        } else if (v.getId() == R.id.ll_security) {
            intent.setClass(hostActivity, UserSecurityActivity.class);
            hostActivity.startActivityForResult(intent, 5);
        }
    }

    private void exitPage() {
        isClose = true;
        finish();
    }
}
