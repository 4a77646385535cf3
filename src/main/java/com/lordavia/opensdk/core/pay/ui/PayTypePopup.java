/*
 * Bottom popup that lets the user choose WeChat, Alipay or Huawei payment and reports the choice
 * to a PayTypeListener. The constructor hides each option whose channel is absent from PayManager
 * or does not support the purchase mode. show dims the host window and anchors the popup at the
 * bottom. Every click dismisses the popup, which restores the window's alpha through the dismiss
 * listener.
 */
package com.lordavia.opensdk.core.pay.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lordavia.opensdk.core.R;
import com.lordavia.opensdk.core.pay.PayChannel;
import com.lordavia.opensdk.core.pay.PayManager;
import com.lordavia.opensdk.core.pay.PayService;

/**
 * 说明：支付类型选择的popup窗体
 * 使用方法：
 * 通过对应的{@link PayTypeListener}接收选择结果的回调
 */

public class PayTypePopup extends PopupWindow implements View.OnClickListener {
    private Activity activity;
    private PayTypeListener listener;
    /**
     * The activity window's attributes, shared by show, which sets alpha to 0.3, and by the
     * dismiss listener, which resets it to 1.0.
     */
    private WindowManager.LayoutParams windowParams;
    private final PayService.ProductType purchaseMode;

    public interface PayTypeListener {
        void onAlipaySelected();

        void onHuaweiSelected();

        void onWechatSelected();
    }

    public PayTypePopup(Activity activity, PayManager payManager, PayTypeListener listener, PayService.ProductType purchaseMode) {
        // The popup spans the full width and sizes its height to the inflated layout.
        super(View.inflate(activity, R.layout.pop_pay_select, null), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = activity;
        this.listener = listener;
        this.purchaseMode = purchaseMode;
        // Takes focus and accepts outside touches; however the popup closes, the dismiss listener
        // restores the window alpha.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // 关闭时恢复窗口透明度:
        windowParams = this.activity.getWindow().getAttributes();
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                windowParams.alpha = 1.0f;
                PayTypePopup.this.activity.getWindow().setAttributes(windowParams);
            }
        });
        // 去背景:
        this.setBackgroundDrawable(null);
        // 设置动画:
        this.setAnimationStyle(R.style.pay_pop_anim);
        // 设置事件:
        View weixinLine = getContentView().findViewById(R.id.pay_weixin_line);
        View weixinTV = getContentView().findViewById(R.id.pay_weixin_tv);
        weixinTV.setOnClickListener(this);

        View zhifuLine = getContentView().findViewById(R.id.pay_zhifu_line);
        View zhifuTV = getContentView().findViewById(R.id.pay_zhifu_tv);
        zhifuTV.setOnClickListener(this);

        View huaweiLine = getContentView().findViewById(R.id.pay_huawei_line);
        View huaweiTV = getContentView().findViewById(R.id.pay_huawei_tv);
        huaweiTV.setOnClickListener(this);

        // Each option's text and divider line are hidden together when its channel is null or
        // rejects purchaseMode; with no PayManager every option stays visible.
        if (payManager != null) {
            if (payManager.getChannel(PayChannel.PayType.WECHAT_PAY) == null || !payManager.getChannel
                    (PayChannel.PayType.WECHAT_PAY).isSupported(purchaseMode)) {
                weixinTV.setVisibility(View.GONE);
                weixinLine.setVisibility(View.GONE);
            }
            if (payManager.getChannel(PayChannel.PayType.ALI_PAY) == null || !payManager.getChannel
                    (PayChannel.PayType.ALI_PAY).isSupported(purchaseMode)) {
                zhifuLine.setVisibility(View.GONE);
                zhifuTV.setVisibility(View.GONE);
            }
            if (payManager.getChannel(PayChannel.PayType.HUAWEI_PAY) == null || !payManager.getChannel
                    (PayChannel.PayType.HUAWEI_PAY).isSupported(purchaseMode)) {
                huaweiLine.setVisibility(View.GONE);
                huaweiTV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dims the activity window to 0.3 alpha before showing, so the popup appears over a faded
     * screen.
     */
    public void show() {
        windowParams.alpha = 0.3f;
        this.activity.getWindow().setAttributes(windowParams);
        this.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.BOTTOM,
                0, 0);
    }

    /**
     * 选择支付
     */
    @Override
    public void onClick(View v) {
        // Dispatches by view id; a null listener or an unknown id only closes the popup.
        if (v.getId() == R.id.pay_weixin_tv) {
            if (listener != null) {
                listener.onWechatSelected();
            }
        } else if (v.getId() == R.id.pay_zhifu_tv) {
            if (listener != null) {
                listener.onAlipaySelected();
            }
        } else if (v.getId() == R.id.pay_huawei_tv) {
            if (listener != null) {
                listener.onHuaweiSelected();
            }
        }
        // Because the dismissal follows every click, the chosen handler runs while the popup is
        // still shown, and the dimming is undone right after.
        this.dismiss();
    }

}
