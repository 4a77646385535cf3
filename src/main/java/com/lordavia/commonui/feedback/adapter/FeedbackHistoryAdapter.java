/*
 * Lists the user's tickets, each row showing the issue text, the creation date and an open or
 * closed status. setData replaces the list with a copy and redraws it. A row tap starts the detail
 * screen with the ticket as an extra through the context, which therefore must be an Activity.
 */
package com.lordavia.commonui.feedback.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.commonapi.entiy.RepairHistoryBean;
import com.lordavia.commonui.R;
import com.lordavia.commonui.feedback.FeedbackDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's tickets. A tap opens the ticket in FeedbackDetailActivity for request code 2, which
 * FeedbackActivity answers by reloading.
 */
public class FeedbackHistoryAdapter extends RecyclerView.Adapter<FeedbackHistoryAdapter.Holder> {
    private final Context context;
    private final List<RepairHistoryBean> tickets = new ArrayList<>();

    public FeedbackHistoryAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<RepairHistoryBean> data) {
        tickets.clear();
        tickets.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_feedback_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        RepairHistoryBean ticket = tickets.get(position);
        holder.content.setText(ticket.getIssue_content());
        String time = ticket.getCreated_at();
        // Only the part before the first T is shown, so a timestamp written as date, T, time shows
        // just the date. Null values, and values without a T, show as they are.
        holder.time.setText(time != null && time.contains("T") ? time.split("T")[0] : time);
        // Status 2 means closed. Every other value, including unknown ones, shows as open.
        holder.status.setText(ticket.getStatus() == 2 ? R.string.feedback_status_closed : R.string.feedback_status_open);
        // The cast throws a ClassCastException if the adapter was built with a context that is not
        // an Activity.
        holder.itemView.setOnClickListener(v -> ((Activity) context).startActivityForResult(
                new Intent(context, FeedbackDetailActivity.class).putExtra("EXTRA_REPAIR_REPAIR_HISTORY_BEAN", ticket), 2));
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView content;
        final TextView time;
        final TextView status;

        Holder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.content_tv);
            time = itemView.findViewById(R.id.time_tv);
            status = itemView.findViewById(R.id.status_tv);
        }
    }
}
