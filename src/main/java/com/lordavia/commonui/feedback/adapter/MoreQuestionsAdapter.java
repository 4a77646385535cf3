/*
 * Shows question and answer pairs in a list. The row layout can be swapped through the second
 * constructor and defaults to item_more_question. Each bind sets both texts and collapses the
 * answer. The row's click listener then toggles the answer's visibility in place, without touching
 * the adapter's data.
 */
package com.lordavia.commonui.feedback.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.commonapi.entiy.QuestionBean;
import com.lordavia.commonui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of frequently asked questions. A tap shows or hides the answer. The row layout needs the
 * TextViews question_tv and answer_tv.
 */
public class MoreQuestionsAdapter extends RecyclerView.Adapter<MoreQuestionsAdapter.Holder> {
    private final Context context;
    /**
     * The layout resource inflated for every row. Any replacement must hold the two TextView ids
     * the holder looks up.
     */
    private final int itemLayout;
    private final List<QuestionBean> questions = new ArrayList<>();

    public MoreQuestionsAdapter(Context context) {
        this(context, R.layout.item_more_question);
    }

    public MoreQuestionsAdapter(Context context, @LayoutRes int itemLayout) {
        this.context = context;
        this.itemLayout = itemLayout;
    }

    /**
     * Copies the list and redraws every row. A null list makes addAll throw.
     */
    public void setData(List<QuestionBean> data) {
        questions.clear();
        questions.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        QuestionBean question = questions.get(position);
        holder.question.setText(question.getQuestion());
        holder.answer.setText(question.getAnswer());
        // Collapsed on every bind because holders are reused; otherwise an answer opened on one
        // row would show on the row that reuses its holder. As a result, rows scrolled out of view
        // come back closed.
        holder.answer.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(v -> holder.answer.setVisibility(
                holder.answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView question;
        final TextView answer;

        Holder(View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.question_tv);
            answer = itemView.findViewById(R.id.answer_tv);
        }
    }
}
