package com.lordavia.commonui.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordavia.ad.utils.NetworkUtils;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.QuestionBean;
import com.lordavia.commonapi.entiy.RepairHistoryBean;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.EventBus;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.R;
import com.lordavia.commonui.feedback.adapter.FeedbackHistoryAdapter;
import com.lordavia.commonui.feedback.adapter.MoreQuestionsAdapter;
import com.lordavia.commonui.view.WrapContentLinearLayoutManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * Shows the question list and the user's repair history. Both are reloaded on pull-to-refresh and
 * after the new-feedback screen returns RESULT_OK. The history alone is reloaded on the
 * repair-refresh broadcast.
 */
public class FeedbackActivity extends CommonBaseActivity implements View.OnClickListener {
    private SwipeRefreshLayout swipeRefresh;
    private MoreQuestionsAdapter moreQuestionsAdapter;
    private View noRecordView;
    private RecyclerView historyRecycler;
    private FeedbackHistoryAdapter historyAdapter;

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.more_questions_tv).setOnClickListener(this);
        findViewById(R.id.feedback_new).setOnClickListener(this);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        // Both loads run side by side. Whichever completes or fails first stops the spinner, even
        // if the other is still running.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadQuestions();
                loadRepairHistory();
                swipeRefresh.setRefreshing(true);
            }
        });

        RecyclerView moreQuestionsRecycler = findViewById(R.id.more_questions_rv);
        LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        moreQuestionsRecycler.setLayoutManager(layoutManager);
        moreQuestionsAdapter = new MoreQuestionsAdapter(this);
        moreQuestionsRecycler.setAdapter(moreQuestionsAdapter);

        noRecordView = findViewById(R.id.no_feedback_record_tv);
        historyRecycler = findViewById(R.id.feedback_history_rv);
        LinearLayoutManager layoutManager2 = new WrapContentLinearLayoutManager(this);
        layoutManager2.setOrientation(RecyclerView.VERTICAL);
        historyRecycler.setLayoutManager(layoutManager2);
        historyAdapter = new FeedbackHistoryAdapter(this);
        historyRecycler.setAdapter(historyAdapter);
    }

    private void loadQuestions() {
        CommonApi.getApi().getQuestions(5)
                .subscribe(new Observer<ResponseResult<List<QuestionBean>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.debug("FeedbackActivity getQuestions onSubscribe.");
                    }

                    @Override
                    public void onNext(ResponseResult<List<QuestionBean>> result) {
                        // A non-zero code or an empty list keeps the adapter's previous items
                        // instead of clearing them.
                        if (result.getCode() == 0) {
                            List<QuestionBean> moreQuestions = result.getData();
                            if (moreQuestions != null && moreQuestions.size() > 0) {
                                moreQuestionsAdapter.setData(moreQuestions);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        swipeRefresh.setRefreshing(false);
                        // The toast appears only when there is no network; other errors just stop
                        // the spinner.
                        if (!NetworkUtils.isNetworkAvailable(FeedbackActivity.this)) {
                            Toast.makeText(FeedbackActivity.this, com.lordavia.opensdk.core.R.string.work_no, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // RxJava delivers onComplete or onError, never both, so each of them stops the
                    // spinner.
                    @Override
                    public void onComplete() {
                        Logger.debug("FeedbackActivity getQuestions  onComplete.");
                        swipeRefresh.setRefreshing(false);

                    }
                });
    }

    private void loadRepairHistory() {
        CommonApi.getUserManager().getRepairs()
                .subscribe(new Observer<ResponseResult<List<RepairHistoryBean>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.debug("FeedbackActivity getRepairs  onSubscribe.");
                    }

                    @Override
                    public void onNext(ResponseResult<List<RepairHistoryBean>> result) {
                        if (result.getCode() == 0) {
                            List<RepairHistoryBean> moreQuestions = result.getData();
                            if (moreQuestions != null && moreQuestions.size() > 0) {
                                noRecordView.setVisibility(View.GONE);
                                historyRecycler.setVisibility(View.VISIBLE);
                                historyAdapter.setData(moreQuestions);
                                // Returning here skips the empty-state fallback below.
                                return;
                            }
                        }

                        // Reached for a non-zero code or a null or empty list. The empty-state
                        // view replaces the list.
                        noRecordView.setVisibility(View.VISIBLE);
                        historyRecycler.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        noRecordView.setVisibility(View.VISIBLE);
                        historyRecycler.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("FeedbackActivity getRepairs  onComplete.");
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used for NewFeedBackActivity here; 2 is accepted as well. A cancelled
        // result leaves the lists as they are.
        if ((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK) {
            // The spinner is turned on before the loads start, so their completion can turn it
            // off.
            swipeRefresh.setRefreshing(true);
            loadRepairHistory();
            loadQuestions();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.more_questions_tv) {
            startActivity(new Intent(this, MoreQuestionActivity.class));
        } else if (v.getId() == R.id.feedback_new) {
            startActivityForResult(new Intent(this, NewFeedBackActivity.class), 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
        loadQuestions();
        loadRepairHistory();

        // Paired with unregister in onDestroy. Keep the two in the same lifecycle pair.
        EventBus.register(repairReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.unregister(repairReceiver);
    }

    /**
     * A field initializer, so the receiver exists before onCreate registers it.
     */
    private BroadcastReceiver repairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the repair list is reloaded for this action; the questions are left as they
            // are.
            if (action.equals(EventBus.ACTION_REFRESH_REPAIRS)) {
                loadRepairHistory();
            }
        }
    };
}
