package com.lordavia.commonui.feedback;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.bos.BosDispatcher;
import com.lordavia.commonapi.bos.BosTransfer;
import com.lordavia.commonapi.entiy.RepairDetail;
import com.lordavia.commonapi.entiy.RepairHistoryBean;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.R;
import com.lordavia.commonui.feedback.adapter.FeedbackDetailItemAdapter;
import com.lordavia.commonui.util.ImageZoomAnimator;
import com.lordavia.commonui.util.PermissionUtils;
import com.lordavia.commonui.util.TimeUtils;
import com.lordavia.commonui.view.WrapContentLinearLayoutManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 联系客服的详情页面
 */

public class FeedbackDetailActivity extends CommonBaseActivity implements View.OnClickListener {

    /**
     * Shown while sending or uploading; hidden again on submit error or completion, or on upload
     * failure.
     */
    private ImageZoomAnimator imageZoomHelper;
    private LinearLayout loadLayout;
    private RepairHistoryBean repairHistory;
    private EditText contentEdit;
    private View sendButton, sendImageButton;
    private ImageView bigImageView;
    private SwipeRefreshLayout swipeRefresh;
    private FeedbackDetailItemAdapter feedbackAdapter;
    private FeedbackHandler handler;

    /**
     * Static with a weak reference, so messages still queued from the upload thread do not keep a
     * finished activity alive.
     */
    private static class FeedbackHandler extends Handler {
        private WeakReference<FeedbackDetailActivity> activityRef;

        public FeedbackHandler(FeedbackDetailActivity activity) {
            activityRef = new WeakReference<FeedbackDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may be collected or destroyed before a queued message runs; both cases
            // drop the message without touching views.
            if (activityRef != null && activityRef.get() != null) {
                FeedbackDetailActivity activity = activityRef.get();
                if (activity.destroyed)
                    return;
                // Message codes: 1 submits text with uploaded names (obj is FeedbackSubmission), 2
                // reports an upload failure, 3 shows progress as arg1/arg2.
                switch (msg.what) {
                    case 1:
                        activity.submitFeedback((FeedbackSubmission) msg.obj);
                        break;
                    case 2:
                        Toast.makeText(activity, R.string.error_upload_img, Toast.LENGTH_SHORT).show();
                        activity.loadLayout.setVisibility(View.GONE);
                        break;
                    case 3:
                        // arg1 is the zero-based index, so three images show "0/3", "1/3", "2/3".
                        activity.showLoading(activity.getString(R.string.img_uploading, msg.arg1 + "/" + msg.arg2));
                        break;
                }
            }
        }
    }

    /**
     * Maps a local image URI string to its remote file name. It lives as long as the activity, so
     * a repeated send skips images that already uploaded.
     */
    private Map<String, String> uploadedUrls = new HashMap<>();

    /**
     * Closes the ticket on the server; the page returns RESULT_OK and closes only when the
     * response code is 0, otherwise it stays open.
     */
    private void finishRepair() {

        CommonApi.getUserManager().finishRepair(repairHistory.getId()).subscribe(new Observer<ResponseResult<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
                Logger.info("FeedbackDetailActivity finishRepair onSubscribe.");
            }

            @Override
            public void onNext(ResponseResult<String> result) {
                if (result.getCode() == 0) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.error("FeedbackDetailActivity finishRepair onError.", e);
            }

            @Override
            public void onComplete() {
                Logger.info("FeedbackDetailActivity finishRepair onComplete.");
            }
        });
    }

    private void initViews() {
        loadLayout = findViewById(R.id.load);
        findViewById(R.id.back).setOnClickListener(this);
        sendButton = findViewById(R.id.send);
        sendImageButton = findViewById(R.id.send_img);
        sendButton.setOnClickListener(this);
        sendImageButton.setOnClickListener(this);
        contentEdit = findViewById(R.id.content_et);
        final View endFeedbackView = findViewById(R.id.end_feedback);
        final View bottomLayout = findViewById(R.id.bottom_LL);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly one of the two buttons is visible: text sends text, an empty box offers
                // image sending.
                if (contentEdit.getText().length() > 0) {
                    sendImageButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    sendImageButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
            }
        });
        // Status 2 hides both the end button and the input bar, so no further messages can be
        // added.
        if (repairHistory.getStatus() == 2) {
            endFeedbackView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            endFeedbackView.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
        endFeedbackView.setOnClickListener(this);

        //initialize SwipeRefreshLayout
        swipeRefresh = findViewById(R.id.swipeRefresh);
        //set refresh listener, this is called when you pull down control to refresh.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the spinner in onComplete, after the detail arrives, or in onError.
                loadRepairDetail();
                swipeRefresh.setRefreshing(true);
            }
        });

        RecyclerView feedbackRecycler = findViewById(R.id.feedback_rv);
        LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        feedbackRecycler.setLayoutManager(linearLayoutManager);
        // The listener reads imageZoomHelper at click time, so creating it a few lines later is
        // fine.
        feedbackAdapter = new FeedbackDetailItemAdapter(this, new FeedbackDetailItemAdapter.ItemClickListener() {
            @Override
            public void onImageClick(View v, String url) {
                imageZoomHelper.loadImageFromUrl(v, url);
            }
        });
        feedbackRecycler.setAdapter(feedbackAdapter);
        imageZoomHelper = new ImageZoomAnimator((ViewGroup) findViewById(R.id.container), (ImageView) findViewById(R.id.big_image_show_iv), 600);
    }

    /**
     * Orders records oldest first. The sign of the long difference is returned instead of casting
     * it to int, which could truncate a large gap and flip the order.
     */
    private static int compareByCreatedAt(RepairDetail.Record desc, RepairDetail.Record desc1) {
        Date date = TimeUtils.parseIsoDate(desc.getCreated_at());
        Date date1 = TimeUtils.parseIsoDate(desc1.getCreated_at());
        long result = date.getTime() - date1.getTime();
        if (result > 0) {
            return 1;
        } else if (result == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    private void loadRepairDetail() {
        CommonApi.getUserManager().getRepairDetail(repairHistory.getId()).subscribe(new Observer<ResponseResult<RepairDetail>>() {
            @Override
            public void onSubscribe(Disposable d) {
                Logger.info("FeedbackDetailActivity getRepairDetail onSubscribe.");
            }

            @Override
            public void onNext(ResponseResult<RepairDetail> result) {
                if (result.getCode() == 0) {
                    RepairDetail repairDto = result.getData();
                    showRepairDetail(repairDto);
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.error("FeedbackDetailActivity getRepairDetail onError.", e);
                swipeRefresh.setRefreshing(false);

            }

            @Override
            public void onComplete() {
                Logger.info("FeedbackDetailActivity getRepairDetail onComplete.");
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Runs on a worker thread; every UI effect goes through the handler back to the main thread.
     */
    private void uploadImages(final String content, final List<String> imagePaths) {
        //上传图片到华为bos
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < imagePaths.size(); i++) {
                    Message message = handler.obtainMessage(3);
                    message.arg1 = i;
                    message.arg2 = imagePaths.size();
                    message.sendToTarget();
                    final String path = imagePaths.get(i);
                    // Already uploaded by an earlier attempt; its stored remote name is reused.
                    if (uploadedUrls.containsKey(path))
                        continue;
                    Uri uri = Uri.parse(path);

                    String name = JsonCache.queryFileInfo(uri, CommonApi.getInstance().getContext()).getName();
                    String extensionName = "";
                    // Keeps the last suffix with its dot: "a.b.png" gives ".png"; a name with no
                    // dot, or an empty one, gives "".
                    if (!TextUtils.isEmpty(name) && name.contains(".")) {
                        extensionName = name.substring(name.lastIndexOf('.'));
                    }
                    final String remoteName = CommonApi.getUserManager().createRemoteFileName(extensionName);
                    String url = CommonApi.getInstance().getConfig().getHuaweiFeedbackBaseBosUrl() + remoteName;
                    BosDispatcher.getInstance().uploadUri(url, uri, new BosTransfer.TransferListener() {
                        @Override
                        public void onComplete() {
                            // Only a completed transfer records a name, so a failed image has no
                            // entry and counts as missing below.
                            uploadedUrls.put(path, remoteName);
                        }

                        @Override
                        public void onProgress(int progress) {
                            Logger.debug("FeedbackDetailActivity", "putFile progress:" + progress + "  -" + remoteName);
                        }

                        @Override
                        public void onError() {
                            Logger.debug("FeedbackDetailActivity", "putFile onError:");
                        }
                    });

                    // stop at the first image that failed to upload
                    if (uploadedUrls.size() < i + 1) {
                        break;
                    }
                }
                // Rebuilt in the order of imagePaths, so remote names follow the order the images
                // were picked.
                List<String> imageUrls = new ArrayList<>();
                for (String path : imagePaths) {
                    if (!TextUtils.isEmpty(uploadedUrls.get(path)))
                        imageUrls.add(uploadedUrls.get(path));
                }
                //若图片全部上传完成
                if (imageUrls.size() == imagePaths.size()) {
                    Message message = handler.obtainMessage(1);
                    message.obj = new FeedbackSubmission(content, imageUrls);
                    message.sendToTarget();
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * A null record list leaves the adapter showing its previous data.
     */
    private void showRepairDetail(RepairDetail repairData) {
        List<RepairDetail.Record> desc = repairData.getRecords();
        if (null == desc) {
            return;
        }
        // Sorts the server list in place before handing it to the adapter.
        Collections.sort(desc, (o1, o2) -> compareByCreatedAt(o1, o2));
        feedbackAdapter.setData(repairData, desc);
    }


    /**
     * Always reached on the main thread, either directly or through handler code 1.
     */
    private void submitFeedback(FeedbackSubmission feedback) {
        String content = feedback.content;
        List<String> images = feedback.images;
        showLoading(getString(R.string.submit_ing));
        CommonApi.getUserManager().addRepairRecord(repairHistory.getId(), content, images).subscribe(new Observer<ResponseResult<RepairDetail>>() {
            @Override
            public void onError(Throwable e) {
                // The loading overlay is hidden on both failure and completion, so it never stays
                // on screen.
                loadLayout.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
                Logger.info("NewFeedBackActivity onComplete.");
                loadLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSubscribe(Disposable d) {
                Logger.info("NewFeedBackActivity onSubscribe.");
            }

            @Override
            public void onNext(ResponseResult<RepairDetail> result) {
                // The input is cleared only on success, so a failed send keeps the typed text.
                if (result.getCode() == 0) {
                    contentEdit.setText("");
                    RepairDetail repairDetail = result.getData();
                    showRepairDetail(repairDetail);
                }
            }
        });
    }

    private void showLoading(String s) {
        loadLayout.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.load_text)).setText(s);
    }

    /**
     * A null or empty image list skips the worker thread and submits an empty list, never null.
     */
    private void sendFeedback(String content, List<String> imagePaths) {
        showLoading(getString(com.lordavia.opensdk.core.R.string.in_processing));
        if (imagePaths != null && imagePaths.size() > 0) {
            uploadImages(content, imagePaths);
        } else {
            submitFeedback(new FeedbackSubmission(content, new ArrayList<String>()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //an image was picked from the gallery
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (data != null) {
                Uri imageUri = data.getData();
                List<String> imagePaths = new ArrayList<>();
                imagePaths.add(imageUri.toString());
                sendFeedback("", imagePaths);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.end_feedback) {
            finishRepair();
        } else if (v.getId() == R.id.send) {
            String content = contentEdit.getText().toString();
            // Empty text is ignored silently.
            if (TextUtils.isEmpty(content)) {
                return;
            }
            // Texts over 500 characters are rejected with a toast naming the limit.
            if (content.length() > 500) {
                Toast.makeText(this, getString(R.string.content_too_long, 500), Toast.LENGTH_SHORT).show();
                return;
            }
            sendFeedback(content, null);
        } else if (v.getId() == R.id.send_img) {
            // Both storage permissions are needed before opening the picker. Otherwise they are
            // requested, and the user taps again after granting.
            if (PermissionUtils.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this) && PermissionUtils.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this))
                startActivityForResult(new Intent(Intent.ACTION_PICK, null).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), 1);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else if (v.getId() == R.id.big_image_show_iv) {
            bigImageView.setVisibility(View.GONE);
            bigImageView.setImageResource(R.drawable.feedback_iv_defalut);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_detail);
        // The ticket is required: initViews reads its status and every request uses its id, so the
        // page closes without it.
        repairHistory = (RepairHistoryBean) getIntent().getSerializableExtra("EXTRA_REPAIR_REPAIR_HISTORY_BEAN");
        if (repairHistory == null) {
            finish();
            return;
        }
        initViews();
        // Created after the views exist, since handler messages update loadLayout and the loading
        // text.
        handler = new FeedbackHandler(this);
        loadRepairDetail();
    }

    /**
     * Carries the text and remote image names from the upload thread to the main thread in a
     * Message.
     */
    private static class FeedbackSubmission implements Serializable {
        String content;
        List<String> images;

        public FeedbackSubmission(String content, List<String> images) {
            this.content = content;
            this.images = images;
        }
    }
}
