/*
 * Collects a new feedback ticket and submits it in two stages. A tap on submit rejects empty
 * trimmed text, shows the loader and starts a worker thread that uploads each picked image URI to
 * the feedback storage under a generated remote name. Only when every upload counts as done does
 * the thread post createRepair to the main thread with those names. The list imagePaths is shared
 * by the picker result handler, the adapter that draws it with a trailing add cell, and the upload
 * step, which works on a copy. Every UI change the worker makes goes through the main-thread
 * handler.
 */
package com.lordavia.commonui.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.bos.BosDispatcher;
import com.lordavia.commonapi.bos.BosTransfer;
import com.lordavia.commonapi.entiy.NewRepairResult;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.EventBus;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.R;
import com.lordavia.commonui.feedback.entiy.FeedbackOperation;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * A new feedback ticket: its type, text (up to 500 characters), up to three gallery images, which
 * are uploaded to the feedback storage first, a contact and order info. On success the caller gets
 * RESULT_OK.
 */
public class NewFeedBackActivity extends CommonBaseActivity implements View.OnClickListener {
    /**
     * Cap on picked images. The adapter drops the add cell once imagePaths reaches it, so the
     * picker can't be opened for a fourth.
     */
    private static final int MAX_IMAGES = 3;

    private EditText contentEdit;
    private EditText contactEdit;
    private EditText orderEdit;
    private RadioGroup typeGroup;
    private View loadLayout;
    private TextView loadText;
    /**
     * Picked image content URIs as strings, in pick order. Duplicates are kept, since each picker
     * result is appended.
     */
    private final List<String> imagePaths = new ArrayList<>();
    private final ImageAdapter imageAdapter = new ImageAdapter();
    /**
     * Main-thread handler through which the upload thread posts loader text, errors and the final
     * submit.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_feedback);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        contentEdit = findViewById(R.id.content_et);
        contactEdit = findViewById(R.id.contact_et);
        orderEdit = findViewById(R.id.order_et);
        typeGroup = findViewById(R.id.type_rg);
        loadLayout = findViewById(R.id.load);
        loadText = findViewById(R.id.load_text);
        TextView countView = findViewById(R.id.count_tv);
        // The counter starts at 0 and is rewritten after every edit with the raw length, including
        // spaces that submit later trims.
        countView.setText(getString(R.string.feedback_count, 0));
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                countView.setText(getString(R.string.feedback_count, s.length()));
            }
        });
        RecyclerView imagesRecycler = findViewById(R.id.images_rv);
        imagesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        imagesRecycler.setAdapter(imageAdapter);
    }

    /** The checked type button's position, counted from 1. */
    private int getIssueType() {
        // With no button checked the id is -1, no view is found, indexOfChild returns -1 and the
        // type is 0. The third button gives 2 + 1 = 3.
        return typeGroup.indexOfChild(findViewById(typeGroup.getCheckedRadioButtonId())) + 1;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.submit) {
            // Trimmed, so text made only of spaces counts as empty and is rejected before any
            // upload starts.
            String content = contentEdit.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(this, R.string.prease_describe_adviceandproblem, Toast.LENGTH_SHORT).show();
                return;
            }
            // The loader stays up until createRepair's stream ends or an upload fails.
            showLoading(getString(R.string.submit_ing));
            uploadImages(content);
        }
    }

    /** Uploads the images one by one on a worker thread, as FeedbackDetailActivity does, then submits. */
    private void uploadImages(String content) {
        // The copy is taken on the main thread, so images added or removed during the upload don't
        // change the loop.
        final List<String> paths = new ArrayList<>(imagePaths);
        new Thread(() -> {
            List<String> remoteNames = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                // For the second of three images the loader shows the img_uploading text with
                // "2/3".
                final String progress = (i + 1) + "/" + paths.size();
                handler.post(() -> showLoading(getString(R.string.img_uploading, progress)));
                Uri uri = Uri.parse(paths.get(i));
                // The display name only supplies the extension: "IMG_1.jpg" gives ".jpg". No info,
                // no name or no dot gives an empty extension.
                JsonCache.FileInfo info = JsonCache.queryFileInfo(uri, this);
                String name = info == null ? null : info.getName();
                String extension = !TextUtils.isEmpty(name) && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
                String remoteName = CommonApi.getUserManager().createRemoteFileName(extension);
                // The object is stored at the configured feedback storage base URL followed by the
                // generated name.
                String url = CommonApi.getInstance().getConfig().getHuaweiFeedbackBaseBosUrl() + remoteName;
                BosDispatcher.getInstance().uploadUri(url, uri, new BosTransfer.TransferListener() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onComplete() {
                        // Only completed uploads add their remote name, so the list's size counts
                        // successes in order.
                        remoteNames.add(remoteName);
                    }

                    @Override
                    public void onError() {
                        Logger.debug("NewFeedBackActivity", "upload error: " + remoteName);
                    }
                });
                // Checked right after uploadUri returns. If this image's name isn't in the list by
                // then, the loader hides, an error toast shows and the thread ends without
                // submitting, so no ticket goes out with fewer images than were picked.
                if (remoteNames.size() < i + 1) {
                    handler.post(() -> {
                        loadLayout.setVisibility(View.GONE);
                        Toast.makeText(this, R.string.error_upload_img, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
            }
            // Reached only when every image counted as uploaded. With no images picked the loop is
            // skipped and an empty list is submitted.
            handler.post(() -> createRepair(content, remoteNames));
        }).start();
    }

    private void createRepair(String content, List<String> images) {
        // destroyed is inherited from CommonBaseActivity. Once it is set, the posted submit is
        // dropped, so no request starts for a closed screen.
        if (destroyed) return;
        // Sends the type from getIssueType, the trimmed text, the remote names and the untrimmed
        // contact and order fields.
        CommonApi.getUserManager().createRepair(getIssueType(), content, images,
                contactEdit.getText().toString(), orderEdit.getText().toString())
                .subscribe(new Observer<ResponseResult<NewRepairResult>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.info("NewFeedBackActivity onSubscribe.");
                    }

                    @Override
                    public void onNext(ResponseResult<NewRepairResult> result) {
                        // Code 0 means the ticket was created: listeners are told through EventBus
                        // to refresh their ticket lists, the caller gets RESULT_OK and the screen
                        // closes. Any other code only shows a toast, and onComplete hides the
                        // loader.
                        if (result.getCode() == 0) {
                            EventBus.send(new Intent(EventBus.ACTION_REFRESH_REPAIRS));
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(NewFeedBackActivity.this, R.string.request_network_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends the stream without onComplete, so the loader is hidden
                        // here as well.
                        loadLayout.setVisibility(View.GONE);
                        Toast.makeText(NewFeedBackActivity.this, R.string.request_network_error, Toast.LENGTH_SHORT).show();
                        Logger.error("NewFeedBackActivity onError.", e);
                    }

                    @Override
                    public void onComplete() {
                        Logger.info("NewFeedBackActivity onComplete.");
                        loadLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Must run on the main thread. The upload thread reaches it only through handler.
     */
    private void showLoading(String text) {
        loadLayout.setVisibility(View.VISIBLE);
        loadText.setText(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one the add cell uses for the gallery picker. A cancelled pick, or
        // one without a URI, adds nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imagePaths.add(data.getData().toString());
            imageAdapter.notifyDataSetChanged();
        }
    }

    /** The picked images, then the FeedbackOperation("add") cell while fewer than three are picked. */
    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Rebuilt from imagePaths on every call, so count and binding always match the list. Two
         * picked images give three cells, the last being the add cell, while three give three
         * cells and no add cell.
         */
        private List<Object> items() {
            List<Object> items = new ArrayList<>(imagePaths);
            if (imagePaths.size() < MAX_IMAGES) items.add(new FeedbackOperation("add"));
            return items;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // An empty anonymous subclass, as ViewHolder is abstract. Child views are looked up on
            // each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(NewFeedBackActivity.this)
                    .inflate(R.layout.item_feedback_image, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object item = items().get(position);
            ImageView imageView = holder.itemView.findViewById(R.id.image_iv);
            View addView = holder.itemView.findViewById(R.id.add_tv);
            // Both views get their visibility on every bind because holders are reused between
            // image cells and the add cell.
            boolean add = item instanceof FeedbackOperation;
            imageView.setVisibility(add ? View.GONE : View.VISIBLE);
            addView.setVisibility(add ? View.VISIBLE : View.GONE);
            if (add) {
                // Opens the gallery for any image type. The result returns to onActivityResult
                // under request code 1.
                addView.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_PICK, null)
                        .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), 1));
            } else {
                Glide.with(NewFeedBackActivity.this).load(Uri.parse((String) item)).into(imageView);
                // A tap on a picked image removes it.
                imageView.setOnClickListener(v -> {
                    // remove(Object) drops the first equal URI string, so when the same image was
                    // picked twice, one tap removes only one copy.
                    imagePaths.remove(item);
                    notifyDataSetChanged();
                });
            }
        }

        @Override
        public int getItemCount() {
            return items().size();
        }
    }
}
