/*
 * Builds the discount sheet from the given Discount. The event content fills the title and the
 * price line. Unless the event's total_time is -1, a CountDownTimer counts down from remainMillis,
 * updating the text each second and dismissing the sheet at zero. Buy and close both dismiss the
 * sheet, and onDismiss then stops the timer and tells the optional close listener, so the listener
 * hears about every way the sheet closes.
 */
package com.lordavia.commonui.view;

import android.content.Intent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.Discount;
import com.lordavia.commonui.R;
import com.lordavia.commonui.util.TimeUtils;
import com.lordavia.commonui.vip.act.BeComeVipActivity;

/**
 * The limited-time discount: the event's offer, the time left (none for an event without a time
 * limit, total_time -1), a buy button that opens the VIP screen with the discount (or the login
 * screen for a logged-out user) and a close button.
 */
public class DiscountsDialog extends DialogFragment {
    public interface OnCloseListener {
        void onClose();
    }

    private final FragmentActivity activity;
    private final Discount discount;
    /**
     * The countdown's starting point in milliseconds. It is ignored when the event has no time
     * limit.
     */
    private final long remainMillis;
    /**
     * Passed unchanged to the VIP screen as EXTRA_TIMING.
     */
    private final String author;
    private OnCloseListener closeListener;
    private CountDownTimer timer;

    public DiscountsDialog(FragmentActivity activity, Discount discount, long remainMillis, String author) {
        this.activity = activity;
        this.discount = discount;
        this.remainMillis = remainMillis;
        this.author = author;
    }

    public void setOnCloseListener(OnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_discount, container, false);
        Discount.Event event = discount.getEvent();
        Discount.EventContent content = event == null ? null : event.getEventContent();
        if (content != null) {
            if (content.getTitle() != null) {
                ((TextView) view.findViewById(R.id.discount_title)).setText(content.getTitle());
            }
            ((TextView) view.findViewById(R.id.discount_content)).setText(getString(R.string.discount_price,
                    content.getProduct_name(), content.getDiscount_price(), content.getOriginal_price()));
        }
        final TextView countdown = view.findViewById(R.id.discount_countdown);
        // Only -1 hides the countdown. A missing event still starts the timer.
        if (event != null && event.getTotal_time() == -1) {
            countdown.setVisibility(View.GONE);
        } else {
            // Counts down in one-second steps, writing the remaining time through
            // TimeUtils.formatMillis into the discount_remain text.
            timer = new CountDownTimer(remainMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    countdown.setText(getString(R.string.discount_remain, TimeUtils.formatMillis(millisUntilFinished)));
                }

                @Override
                public void onFinish() {
                    // Allows state loss because the timer can finish while the host is stopped and
                    // its state already saved.
                    dismissAllowingStateLoss();
                }
            }.start();
        }
        view.findViewById(R.id.discount_buy).setOnClickListener(v -> buy());
        view.findViewById(R.id.discount_close).setOnClickListener(v -> dismiss());
        return view;
    }

    private void buy() {
        // Logged-out users are sent to login instead, and the sheet closes either way.
        if (CommonApi.getUserManager().isLoggedIn()) {
            Intent intent = new Intent(activity, BeComeVipActivity.class);
            intent.putExtra("EXTRA_DISCOUNT", true);
            intent.putExtra("EXTRA_TIMING", author);
            activity.startActivity(intent);
        } else {
            CommonApi.getUserManager().login(activity);
        }
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancelled here so a running timer never ticks into, or dismisses, a sheet that is
        // already gone.
        if (timer != null) {
            timer.cancel();
        }
        if (closeListener != null) {
            closeListener.onClose();
        }
    }
}
