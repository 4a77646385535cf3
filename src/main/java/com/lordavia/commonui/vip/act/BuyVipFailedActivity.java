/*
 * Shows the screen for a failed VIP purchase. onCreate inflates the layout, then initViews fills
 * in the failure reason from the "EXTRA_PAYRESULT" intent extra and wires up clicks. The close
 * icon finishes the activity, and the feedback text opens the feedback dialog through
 * CommonDialogManager when one is available.
 */
package com.lordavia.commonui.vip.act;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.commonui.R;

public class BuyVipFailedActivity extends CommonBaseActivity implements View.OnClickListener {
    private void initViews() {
        TextView tv = findViewById(R.id.feedback);
        // The string resource holds HTML, so Html.fromHtml renders its markup as styled text.
        tv.setText(Html.fromHtml(getString(R.string.buy_failed_error_msg)));
        tv.setOnClickListener(this);
        findViewById(R.id.close_iv).setOnClickListener(this);
        TextView payErrorTv = findViewById(R.id.pay_error_reason_tv);
        String payResult = getIntent().getStringExtra("EXTRA_PAYRESULT");
        // A null or empty extra falls back to the "unknown" string, so the reason line is never
        // blank.
        if(TextUtils.isEmpty(payResult))
            payResult = getString(R.string.unknown);
        payErrorTv.setText(getString(R.string.pay_error_reason, payResult));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.close_iv)
            finish();
        else if(v.getId() == R.id.feedback)
            CommonDialogManager.showFeedbackIfAvailable(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_vip_failed);
        // This must run after setContentView, because findViewById needs the inflated layout.
        initViews();
    }
}
