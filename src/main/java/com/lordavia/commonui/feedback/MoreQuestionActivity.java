/*
 * Shows a pull-to-refresh list of frequently asked questions fetched from the server. onCreate
 * builds the views and starts the first load, and every pull repeats the same request. Each
 * successful, non-empty answer replaces the adapter's data.
 */
package com.lordavia.commonui.feedback;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.QuestionBean;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.R;
import com.lordavia.commonui.feedback.adapter.MoreQuestionsAdapter;
import com.lordavia.commonui.view.WrapContentLinearLayoutManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class MoreQuestionActivity extends CommonBaseActivity implements View.OnClickListener {

    private SwipeRefreshLayout swipeRefresh;
    private MoreQuestionsAdapter questionsAdapter;

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        setToolbarTitle(R.string.frequently_asked_questions);

        //initialize SwipeRefreshLayout
        swipeRefresh = findViewById(R.id.swipeRefresh);
        //set refresh listener, this is called when you pull down control to refresh.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is stopped in onComplete or onError of the request.
                loadQuestions();
                swipeRefresh.setRefreshing(true);
            }
        });
        RecyclerView moreQuestionsRecycler = findViewById(R.id.more_questions_rv);
        LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        moreQuestionsRecycler.setLayoutManager(linearLayoutManager);
        moreQuestionsRecycler.setAdapter(questionsAdapter = new MoreQuestionsAdapter(this));
    }

    private void loadQuestions() {
        // The result code and the list are both checked before the adapter is touched.
        CommonApi.getApi().getQuestions(0).subscribe(new Observer<ResponseResult<List<QuestionBean>>>() {
            @Override
            public void onSubscribe(Disposable d) {
                Logger.info("RegisterActivity onSubscribe.");
            }

            @Override
            public void onNext(ResponseResult<List<QuestionBean>> result) {
                if (result.getCode() == 0) {
                    List<QuestionBean> questions = result.getData();
                    // A null or empty list keeps whatever the adapter already shows, so a failed
                    // or empty refresh never blanks the screen.
                    if (questions != null && questions.size() > 0) {
                        questionsAdapter.setData(questions);
                    }
                }
            }

            // The error is swallowed apart from stopping the spinner, so the user can simply pull
            // again.
            @Override
            public void onError(Throwable e) {
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onComplete() {
                Logger.info("RegisterActivity onSubscribe.");
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_question);
        initViews();
        // The first load runs without the spinner, which is only shown for a user's pull.
        loadQuestions();
    }

}
