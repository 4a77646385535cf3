/*
 * Renders a ticket's conversation records as chat bubbles, one holder per record, with an images
 * row rebuilt on every bind. showImage tries three sources in order: a string containing http is
 * loaded directly; an object key is loaded from its cached file under the feedback_images cache
 * directory; otherwise the key is first downloaded into that file. Every loaded image becomes
 * clickable and reports its URL or local path to the ItemClickListener.
 */
package com.lordavia.commonui.feedback.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.bos.BosDispatcher;
import com.lordavia.commonapi.bos.BosTransfer;
import com.lordavia.commonapi.entiy.RepairDetail;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a ticket: the user's on the right, support's replies on the left, each with its
 * text and images. Images stored as object keys are downloaded from the feedback storage first.
 */
public class FeedbackDetailItemAdapter extends RecyclerView.Adapter<FeedbackDetailItemAdapter.Holder> {
    private final Context context;
    private final ItemClickListener listener;
    private final List<RepairDetail.Record> records = new ArrayList<>();

    public FeedbackDetailItemAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the records with a copy of data and redraws every row. data must not be null, or
     * addAll throws.
     */
    public void setData(RepairDetail detail, List<RepairDetail.Record> data) {
        records.clear();
        records.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_feedback_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        RepairDetail.Record record = records.get(position);
        // Support replies sit at the start of the row (the left in left-to-right layouts), and the
        // user's own records sit at the end.
        holder.bubble.setGravity(record.isIs_reply() ? Gravity.START : Gravity.END);
        holder.who.setText(record.isIs_reply() ? R.string.feedback_support : R.string.feedback_me);
        holder.content.setText(record.getContent());
        // Empty text hides the view, so image-only records leave no blank line.
        holder.content.setVisibility(TextUtils.isEmpty(record.getContent()) ? View.GONE : View.VISIBLE);
        holder.time.setText(record.getCreated_at());
        // Cleared first because holders are reused, or a previous record's images would stay.
        // Records without images stop here with an empty row.
        holder.images.removeAllViews();
        if (record.getImages() == null) return;
        // 96 dp in pixels: at a density of 2.0 each image is 192 by 192 pixels.
        int size = (int) (96 * context.getResources().getDisplayMetrics().density);
        for (String image : record.getImages()) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The placeholder shows until showImage loads or downloads the picture, and it stays
            // if a download fails.
            imageView.setImageResource(R.drawable.feedback_iv_defalut);
            holder.images.addView(imageView);
            showImage(image, imageView);
        }
    }

    private void showImage(String image, ImageView imageView) {
        if (image.contains("http")) {
            load(image, imageView);
            return;
        }
        // The key with slashes turned into underscores names the cache file, so "a/b.jpg" is
        // cached as "a_b.jpg" in one flat directory.
        File file = new File(JsonCache.getCacheDir("feedback_images"), image.replace('/', '_'));
        if (file.exists()) {
            load(file.getPath(), imageView);
            return;
        }
        String url = CommonApi.getInstance().getConfig().getHuaweiFeedbackBaseBosUrl() + image;
        BosDispatcher.getInstance().downloadFile(url, file, new BosTransfer.TransferListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete() {
                // The listener may run off the main thread, so the load is posted to the view.
                imageView.post(() -> load(file.getPath(), imageView));
            }

            @Override
            public void onError() {
            }
        });
    }

    private void load(String source, ImageView imageView) {
        // Glide refuses to start a load for a destroyed activity, so downloads that finish after
        // the screen closed are ignored.
        if (context instanceof Activity && ((Activity) context).isDestroyed()) return;
        Glide.with(context).load(source).placeholder(R.drawable.feedback_iv_defalut).into(imageView);
        // The click reports the same source that was loaded: a URL or a cached file path.
        imageView.setOnClickListener(v -> listener.onImageClick(v, source));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public interface ItemClickListener {
        void onImageClick(View v, String url);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final LinearLayout bubble;
        final TextView who;
        final TextView content;
        final LinearLayout images;
        final TextView time;

        Holder(View itemView) {
            super(itemView);
            bubble = itemView.findViewById(R.id.bubble_ll);
            who = itemView.findViewById(R.id.who_tv);
            content = itemView.findViewById(R.id.content_tv);
            images = itemView.findViewById(R.id.images_ll);
            time = itemView.findViewById(R.id.time_tv);
        }
    }
}
