/*
 * Shows the screen for a successful VIP purchase and refreshes the user from the server. onCreate
 * inflates the layout, sets a first headline from the cached VIP flag, then calls loadUserInfo.
 * That fetches the user, saves it, and rewrites the headline, expiry line and follow-up tip from
 * the fresh data. onResume calls grantIntegral, which reports integralCount to the FeedbackHelper
 * listener. The integralGranted flag limits this to once per activity instance.
 */
package com.lordavia.commonui.vip.act;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.FeedbackHelper;
import com.lordavia.commonui.R;
import com.lordavia.commonui.feedback.NewFeedBackActivity;
import com.lordavia.commonui.util.TimeUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class BuyVipSuccessActivity extends CommonBaseActivity implements View.OnClickListener {
    private TextView vipExpireText;
    private TextView tip2Text;
    private TextView sendIntegralText;
    private TextView vipSuccessTip;
    /**
     * Both initViews and grantIntegral act only when this count is positive.
     */
    private int integralCount;
    /**
     * onResume can run many times, so this flag keeps the listener from being notified more than
     * once.
     */
    private boolean integralGranted = false;

    private void readIntentExtras() {
        getIntent().getIntExtra("EXTRA_BUY_MONTH", 0);
    }

    private void initViews() {
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.close_iv).setOnClickListener(this);
        vipSuccessTip = findViewById(R.id.vip_success_tip);
        tip2Text = findViewById(R.id.tip_2);
        vipExpireText = findViewById(R.id.vip_expire);
        sendIntegralText = findViewById(R.id.send_integral_tv);
        // This headline comes from the cached VIP state; a successful fetch in loadUserInfo may
        // replace it.
        if(CommonApi.getUserManager().isVip()) {
            vipSuccessTip.setText(R.string.vip_renew_success);
        }else {
            vipSuccessTip.setText(R.string.vip_success);
        }
        // The integral tip is shown only for a positive count, and only if the layout has
        // send_integral_tv.
        if(integralCount > 0){
            if(sendIntegralText != null){
                sendIntegralText.setText(getString(R.string.integral_success_tip_desc, String.valueOf(integralCount)));
            }
        }
    }

    private void loadUserInfo(){
        // When the user is not logged in, no fetch is made and the texts from initViews stay as
        // they are.
        if(!CommonApi.getUserManager().isLoggedIn()) return;
        CommonApi.getUserManager().fetchUserInfo().subscribe(new Observer<ResponseResult<User2>>() {
            @Override
            public void onSubscribe(Disposable d) {
                Logger.debug("SuperActivity getUser onSubscribe.");
            }

            @Override
            public void onNext(ResponseResult<User2> userResponseResult) {
                if(userResponseResult.getCode() == 0){
                    // The cached user is read before saveUser replaces it. This lets the headline
                    // say "renewed" only when the user was already VIP before this purchase.
                    User2 oldUser = CommonApi.getUserManager().getUser();
                    User2 user = userResponseResult.getData();
                    CommonApi.getUserManager().saveUser(user);
                    if(oldUser != null && oldUser.isVip()){
                        vipSuccessTip.setText(R.string.vip_renew_success);
                    }else{
                        vipSuccessTip.setText(R.string.vip_success);
                    }
                    String vipExpireTime = "";
                    // A negative valid_days leaves the expiry string empty, which leads to the
                    // permanent-expiry text and a hidden tip. For example, valid_days -1 shows the
                    // permanent text.
                    if(user.getValid_days() >= 0){
                        vipExpireTime = TimeUtils.formatIsoDate(user.getExpired_at());
                    }
                    if(!TextUtils.isEmpty(vipExpireTime)){
                        vipExpireText.setText(getString(R.string.vip_expire_time, vipExpireTime));
                        tip2Text.setVisibility(View.VISIBLE);
                        // Tip 3 is used only when bit 1 is set and bit 2 is clear in
                        // subscribe_status. For example, status 1 gives tip 3, while status 3 or 0
                        // gives tip 2.
                        if((user.getSubscribe_status() & 1) != 0 && (user.getSubscribe_status() & 2) == 0){
                            tip2Text.setText(R.string.vip_success_tip_3);
                        }else {
                            tip2Text.setText(R.string.vip_success_tip_2);
                        }
                    }else{
                        vipExpireText.setText(R.string.vip_permanent_expire);
                        tip2Text.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failed fetch closes the screen, unless it is already closing.
                if(!isActivityClosed(BuyVipSuccessActivity.this)) finish();
                Logger.error("SuperActivity getUser onError.", e);
            }

            @Override
            public void onComplete() {
                Logger.debug("SuperActivity getUser onSubscribe.");
            }
        });
    }

    private void grantIntegral(){
        if(integralGranted) return;
        if(integralCount <= 0) return;
        FeedbackHelper.getInstance().notifyListener(String.valueOf(integralCount));
        integralGranted = true;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.close_iv)
            finish();
        else if(v.getId() == R.id.feedback)
            startActivity(new Intent(this, NewFeedBackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_vip_success);
        readIntentExtras();
        initViews();
        loadUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calling this on every resume is harmless, because grantIntegral returns early after its
        // first notification.
        grantIntegral();
    }
}
