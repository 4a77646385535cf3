/*
 * Decides at startup which dialogs to show: a version-update prompt driven by a remote config, a
 * time-limited discount offer with an optional countdown bar, and follow-up prompts for login,
 * phone binding, campaigns and new users. loadConfig reads the cached config or fetches a fresh
 * one, then hands it to checkVersionUpdate. That method either shows the update dialog or, when no
 * update is needed, passes on to loadDiscount and showStartupPrompts. Discount data is cached as
 * JSON and refetched by requestDiscount once it is older than a channel-dependent window.
 * showDiscountDialog is the gate every discount path goes through; it enforces the no-overlap and
 * rate-limit rules, with timestamps kept in LocalStore. The singleton holds the current update
 * dialog, discount dialog and countdown timer, while cachedConfig and updateDialogShowing are
 * static.
 */
package com.lordavia.commonui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.ConfigAPi;
import com.lordavia.commonapi.entiy.Config;
import com.lordavia.commonapi.entiy.Discount;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.DayCounter;
import com.lordavia.commonapi.util.EventBus;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.dialog.ConfirmDialog;
import com.lordavia.commonui.util.TimeUtils;
import com.lordavia.commonui.view.CampaignDialog;
import com.lordavia.commonui.view.DiscountsDialog;
import com.lordavia.commonui.view.LoginPromptDialog;
import com.lordavia.commonui.view.NewUserDialog;
import com.lordavia.commonui.view.PhoneBindDialog;
import com.lordavia.commonui.view.RewardDialog;
import com.lordavia.commonui.vip.act.BeComeVipActivity;
import com.lordavia.core.helper.CoreHelper;
import com.lordavia.core.utils.CoreUtils;
import com.lordavia.opensdk.core.customer.CustomerServiceManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;

/**
 * 对话框显示管理器，启动程序时处理更新弹窗和打折弹窗
 */
public class CommonDialogManager {
    /**
     * Created lazily by getInstance; the private constructor keeps it the only instance.
     */
    private static CommonDialogManager instance;
    /**
     * Holds the last config read from or written to the cache file; getPangrowthConfig and the
     * phone-bind check in showStartupPrompts read it. It is static, so the reassignments in the
     * constructor and in loadConfig affect every reader.
     */
    private static Config cachedConfig = null;
    /**
     * Set true when the update dialog is shown and false when it is dismissed; showDiscountDialog
     * checks it so a discount never opens over an update prompt.
     */
    public static boolean updateDialogShowing = false;
    /**
     * At most one countdown runs at a time, because showCountDown calls cancelCountDown before it
     * starts a new one.
     */
    private CountDownTimer countDownTimer;
    /**
     * Non-null while an update dialog exists; the dismiss listener set in checkVersionUpdate
     * clears it.
     */
    private ConfirmDialog updateDialog;
    /**
     * Cleared by the close listener set in showDiscountDialog; while its dialog is showing,
     * further discount requests end in onSkip.
     */
    private DiscountsDialog discountDialog;

    /**
     * Loads any cached config on first use, so getPangrowthConfig can return server values before
     * loadConfig has run.
     */
    private CommonDialogManager() {
        cachedConfig = (Config) JsonCache.readObject(getConfigCachePath());
    }

    /*
    显示临时打折对话框
     */
    private void showDiscountDialog(final FragmentActivity activity, long expireDate, final Discount discounts, final DiscountCallback callback, String author, boolean restart) {
        // The checks run in a fixed order. A destroyed activity returns without calling back; an
        // open discount dialog, an open update dialog or the static update flag each report
        // onSkip. Then two time limits run, a global one and a per-event one. The dialog is shown
        // and both timestamps are stored only when every check passes.
        if (activity.isDestroyed()) {//在activity finish过程中，不再显示
            return;
        }
        if (discountDialog != null && discountDialog.getDialog() != null && discountDialog.getDialog().isShowing()) {
            if (callback != null) {
                callback.onSkip();
            }
            return;
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            if (callback != null) {
                callback.onSkip();
            }
            return;
        }
        if (updateDialogShowing) {
            if (callback != null) {
                callback.onSkip();
            }
            return;
        }
        //限定4小时内只显示一次
        long nowS = System.currentTimeMillis() / 1000;
        String channel = CommonApi.getInstance().getConfig().getChannel();
        // Channels whose name contains "Alpha" use a 16-second window instead of four hours; both
        // values are in milliseconds, like dTime.
        long showInterval = channel.contains("Alpha") ? 16 * 1000 : 1000 * 60 * 60 * 4;
        // This is the wall-clock millisecond time stored at the end of the last successful show.
        // Example: shown at 10:00 and called again at 13:00 on a normal channel gives a dTime of 3
        // h, which is under 4 h, so the result is onSkip.
        long lastShowDiscountTime = LocalStore.getInstance().getLong("KEY_DISCOUNT_SHOW_TIME");
        long dTime = System.currentTimeMillis() - lastShowDiscountTime;
        if (dTime < showInterval) {
            if (callback != null) {
                callback.onSkip();
            }
            return;
        }
        //根据接口参数进行间隔判断
        if (discounts.getEvent().getInterval() > 0) {//如果大于0，就做本地间隔判断
            // The stored value is the earliest second (not millisecond) at which the next show is
            // allowed. Example: interval 3600 and last shown at second 1000 stores 4600; a call at
            // second 4000 then gives onSkip. When nothing is stored, the default is nowS, which
            // passes.
            long lastShowTime = LocalStore.getInstance().getLong("KEY_DIALOG_DISCOUNTS_SHOW_TIME", nowS);
            if (nowS < lastShowTime) {
                if (callback != null) {
                    callback.onSkip();
                }
                return;
            }
        }
        // The expireDate argument is the remaining milliseconds, not an absolute time; every
        // caller passes a remaining duration, which can be zero or negative for open-ended events.
        discountDialog = new DiscountsDialog(activity, discounts, expireDate, author);
        // Clearing the field on close lets a later call open a new dialog.
        discountDialog.setOnCloseListener(() -> clearDiscountDialog());
        discountDialog.show(activity.getSupportFragmentManager(), "DISCOUNT");
        // Stores now plus the event interval in seconds; with an interval of 0 this is just now,
        // and the per-event check above is not applied.
        long lastShowTime = nowS + discounts.getEvent().getInterval();
        LocalStore.getInstance().putLong("KEY_DIALOG_DISCOUNTS_SHOW_TIME", lastShowTime);
        if (callback != null) {
            callback.onShow();
        }
        // Written after onShow, in milliseconds, for the global window check near the top of this
        // method.
        LocalStore.getInstance().putLong("KEY_DISCOUNT_SHOW_TIME", System.currentTimeMillis());
    }

    /**
     * Called from the discount dialog's close listener.
     */
    private void clearDiscountDialog() {
        discountDialog = null;
    }

    /**
     * Both callers reach this only for users who are not logged in. It handles three cases: a
     * local offer window that is still running, an open-ended event, or starting a new window
     * based on usage days. A null container only skips the countdown bar, because showCountDown
     * returns early.
     */
    private void showLocalDiscount(FragmentActivity activity, final ViewGroup container, Discount discounts, DiscountCallback callback, String author, boolean restart) {
        // An absolute millisecond deadline for the locally started offer window, written below
        // whenever a new window begins.
        long expire_date = LocalStore.getInstance().getLong("KEY_LOCAL_DISCOUNT_EXPIRE");
        long remainMillis = expire_date - System.currentTimeMillis();
        //如果未到期，显示.期间不再检测
        if (remainMillis > 0) {
            showDiscountDialog(activity, remainMillis, discounts, callback, author, restart);
            //更新倒计时
            showCountDown(activity, container, remainMillis, discounts);
            return;
        }
        // A total_time of -1 marks an event without an end. remainMillis is zero or negative here,
        // so showCountDown shows the event text instead of a timer.
        if (discounts != null && discounts.getEvent() != null && (discounts.getEvent().getTotal_time() == -1)) {
            showDiscountDialog(activity, remainMillis, discounts, callback, author, restart);
            //更新倒计时
            showCountDown(activity, container, remainMillis, discounts);
            return;
        }

        if (activity instanceof BeComeVipActivity) {//如果在成为会员的页面，跳过
            if (callback != null) {
                callback.onSkip();
                return;
            }
        }

        // Both values are day counts from DayCounter; a stored lastDay of 0 means no local window
        // has been started yet.
        long currentDay = DayCounter.getInstance().getCurrentDay();
        long lastDay = LocalStore.getInstance().getInt("KEY_CURRENT_DAY_COUNT");
        String channel = CommonApi.getInstance().getConfig().getChannel();
        // The length of a new local window: 6 minutes on "Alpha" channels and 30 minutes
        // otherwise. It is also passed as the remaining time to the dialog and to the countdown.
        long interval = channel.contains("Alpha") ? 1000 * 60 * 6 : 1000 * 60 * 30;
        // The first window opens once the app has been used on at least 2 days and no earlier
        // window was recorded.
        if (DayCounter.getInstance().getUsedDays() >= 2 && lastDay == 0) {//使用天数达到2天
            showDiscountDialog(activity, interval, discounts, callback, author, restart);
            LocalStore.getInstance().putLong("KEY_LOCAL_DISCOUNT_EXPIRE", System.currentTimeMillis() + interval);//默认30分钟过期
            LocalStore.getInstance().putInt("KEY_CURRENT_DAY_COUNT", (int) currentDay);
            //更新倒计时
            showCountDown(activity, container, interval, discounts);
            return;
        }
        //距上次展示超过2天再展示
        if (lastDay > 0 && currentDay - lastDay > 2) {
            // Later windows need more than 2 days since the last one. Example: lastDay 5 and
            // currentDay 8 gives 3, so the offer shows; currentDay 7 gives 2, so the method ends
            // here without calling back.
            showDiscountDialog(activity, interval, discounts, callback, author, restart);
            LocalStore.getInstance().putLong("KEY_LOCAL_DISCOUNT_EXPIRE", System.currentTimeMillis() + interval);//默认30分钟过期
            LocalStore.getInstance().putInt("KEY_CURRENT_DAY_COUNT", (int) currentDay);
            //更新倒计时
            showCountDown(activity, container, interval, discounts);

        }
    }

    /**
     * Stops the running timer and hides the whole bar container.
     */
    private void onCountDownClose(ViewGroup container, View countView) {
        cancelCountDown();
        container.setVisibility(View.GONE);
    }

    /**
     * 请求折扣信息
     */
    private void requestDiscount(final FragmentActivity activity, final ViewGroup container, final String author, final DiscountCallback callback, final boolean restart) {
        if (activity instanceof BeComeVipActivity && callback != null) {//如果在成为会员的页面，跳过
            callback.onSkip();
            return;
        }
        // Fetches the discount from the server and caches it with its fetch time. Logged-in users
        // then follow the server's absolute expire date; other users go through showLocalDiscount
        // when isHasDiscounts is set. A nonzero code or a request error gives onSkip.
        ConfigAPi configAPi = new ConfigAPi(activity);
        configAPi.getDiscount(author)
                .subscribe(new Observer<ResponseResult<com.lordavia.commonapi.entiy.Discount>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ResponseResult<com.lordavia.commonapi.entiy.Discount> responseResult) {
                        if (responseResult.getCode() == 0) {
                            com.lordavia.commonapi.entiy.Discount Discounts = responseResult.getData();
                            // The fetch time is stamped before caching, so checkDiscount and
                            // loadDiscount can tell when the cache is older than their refresh
                            // window.
                            Discounts.setLastGetTime(System.currentTimeMillis());
                            JsonCache.writeObject(Discounts, getDiscountCachePath());
                            long now = System.currentTimeMillis();
                            // Logged-in users follow the server's expire date, but an open-ended
                            // event (total_time -1) is still shown after that date has passed.
                            if (CommonApi.getUserManager().isLoggedIn()) {
                                if (Discounts.getEvent() != null && (Discounts.getEvent().getTotal_time() == -1)) {
                                    showDiscountDialog(activity, Discounts.getExpireDate() - now, Discounts, callback, author, restart);
                                    //更新倒计时
                                    showCountDown(activity, container, Discounts.getExpireDate() - now, Discounts);

                                } else if (Discounts.getExpireDate() - now > 0) {
                                    showDiscountDialog(activity, Discounts.getExpireDate() - now, Discounts, callback, author, restart);
                                    //更新倒计时
                                    showCountDown(activity, container, Discounts.getExpireDate() - now, Discounts);
                                } else {
                                    if (callback != null) {
                                        callback.onSkip();
                                    }
                                }
                            } else {
                                // Users who are not logged in ignore the server's expire date and
                                // use the locally tracked window instead.
                                if (Discounts.isHasDiscounts()) {
                                    showLocalDiscount(activity, container, Discounts, callback, author, restart);
                                } else {
                                    if (callback != null) {
                                        callback.onSkip();
                                    }
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onSkip();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are not retried; the caller only receives onSkip.
                        if (callback != null) {
                            callback.onSkip();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Disabled discounts and permanent VIPs get onSkip.
     */
    public void checkDiscount(final FragmentActivity activity, final String author, final DiscountCallback callback) {
        if (CoreHelper.getInstance().isDiscountDisabled()) {//如果禁用打折，不做打折动作
            if (callback != null) {
                callback.onSkip();
            }
            return;
        }
        if (CommonApi.getUserManager().isVip()//如果是VIP用户
                && CommonApi.getUserManager().getUser().getExpired_at().contains("always")) {//并且会员一直有效，不检测限时折扣
            if (callback != null) {
                callback.onSkip();
            }
            return;
        }
        // Reads the cache written by requestDiscount; the result is null until the first
        // successful fetch.
        Discount Discounts = (Discount) JsonCache.readObject(getDiscountCachePath());

        long now = System.currentTimeMillis();
        if (CommonApi.getUserManager().isLoggedIn()) {//如果登录了账号
            if (Discounts != null && Discounts.getExpireDate() - now > 0) {//如果未过期
                // This path passes no container, so no countdown bar appears, and restart is
                // always false here.
                showDiscountDialog(activity, Discounts.getExpireDate() - now, Discounts, callback, author, false);
                return;
            }
            String channel = CommonApi.getInstance().getConfig().getChannel();
            // The refresh window is 1 minute on "Alpha" channels and 3 hours otherwise. Example: a
            // fetch 4 h old on a normal channel exceeds 3 h, so a new request is made and the
            // callback fires when it completes.
            long cacheTime = channel.contains("Alpha") ? 1000 * 60 : 1000 * 60 * 60 * 3;
            if (Discounts == null || now - Discounts.getLastGetTime() > cacheTime) {//三小时检测一次
                requestDiscount(activity, null, author, callback, false);
                return;
            }
            if (Discounts.getEvent() != null &&
                    (Discounts.getEvent().getTotal_time() == -1)) {//这是一个无期限，尽管到期了
                showDiscountDialog(activity, Discounts.getExpireDate() - now, Discounts, callback, author, false);
                return;
            }
            // Reached when the cache is fresh but expired and the event has an end, so there is
            // nothing to show.
            if (callback != null) {
                callback.onSkip();
            }

        } else {
            String channel = CommonApi.getInstance().getConfig().getChannel();
            long cacheTime = channel.contains("Alpha") ? 1000 * 60 : 1000 * 60 * 60 * 3;
            // Users who are not logged in follow the same refresh rule; a fresh cache goes to the
            // local window logic.
            if (Discounts == null || now - Discounts.getLastGetTime() > cacheTime) {
                requestDiscount(activity, null, author, callback, false);
                return;
            }
            if (Discounts.isHasDiscounts()) {
                showLocalDiscount(activity, null, Discounts, callback, author, false);
            } else {
                if (callback != null) {
                    callback.onSkip();
                }
            }
        }
    }


    /**
     * 加载打折数据
     */
    public void loadDiscount(final FragmentActivity activity, final ViewGroup barContainer, boolean restart) {
        if (CommonApi.getUserManager().isVip()//如果是VIP用户
                && CommonApi.getUserManager().getUser().getExpired_at().contains("always")) {//并且会员一直有效，不检测限时折扣
            return;
        }
        // Works like checkDiscount but fires no callback, always uses the author
        // "ENTRY_ACTIVATE_APP", and drives the countdown bar in barContainer.
        Discount Discounts = (Discount) JsonCache.readObject(getDiscountCachePath());

        long now = System.currentTimeMillis();
        if (CommonApi.getUserManager().isLoggedIn()) {//如果登录了账号
            if (Discounts != null) {
                // Example: an expire date 90 000 ms ahead gives 90 000, so the dialog and a
                // 90-second countdown both start.
                long remainMillis = Discounts.getExpireDate() - now;
                if (remainMillis > 0) {//如果未过期
                    showDiscountDialog(activity, Discounts.getExpireDate() - now, Discounts, null, "ENTRY_ACTIVATE_APP", restart);
                    //更新倒计时
                    showCountDown(activity, barContainer, Discounts.getExpireDate() - now, Discounts);
                    return;
                }
            }
            String channel = CommonApi.getInstance().getConfig().getChannel();
            long cacheTime = channel.contains("Alpha") ? 1000 * 60 : 1000 * 60 * 60 * 3;
            if (Discounts == null || now - Discounts.getLastGetTime() > cacheTime) {//三小时检测一次
                // The request runs asynchronously and this method carries on, so an open-ended
                // cached event below can show its bar first; when the response arrives,
                // showCountDown replaces that bar.
                requestDiscount(activity, barContainer, "ENTRY_ACTIVATE_APP", null, restart);

            }
            if (Discounts != null &&
                    (Discounts.getEvent() != null &&
                            (Discounts.getEvent().getTotal_time() == -1))) {//这是一个无期限，尽管到期了
                // Passing 0 is enough because, for total_time -1, showCountDown shows the event
                // text and never starts a timer.
                showCountDown(activity, barContainer,
                        0, Discounts);
            }

        } else {
            String channel = CommonApi.getInstance().getConfig().getChannel();
            long cacheTime = channel.contains("Alpha") ? 1000 * 60 : 1000 * 60 * 60 * 3;
            if (Discounts == null || now - Discounts.getLastGetTime() > cacheTime) {
                requestDiscount(activity, barContainer, "ENTRY_ACTIVATE_APP", null, restart);
                return;
            }
            if (Discounts.isHasDiscounts()) {
                // The callback is null, so the show and skip outcomes are only visible through the
                // dialog and the bar.
                showLocalDiscount(activity, barContainer, Discounts, null, "ENTRY_ACTIVATE_APP", restart);
            }
        }
    }

    /**
     * The discount cache file sits beside the config cache in the "config" cache directory, under
     * the name "discount".
     */
    public static String getDiscountCachePath() {
        return new File(JsonCache.getCacheDir("config"), "discount").getAbsolutePath();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CommonDialogManager getInstance() {
        if (instance == null) {
            instance = new CommonDialogManager();
        }
        return instance;
    }

    /**
     * 检测版本更新
     */
    public void checkVersionUpdate(final FragmentActivity activity, final ViewGroup barContainer, final Config config, int versionCode, boolean restart) {
        //正在显示打折或更新对话框时，不再检测
        if (discountDialog != null && discountDialog.getDialog() != null && discountDialog.getDialog().isShowing()) {
            return;
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        // Stays true only when no update is needed, in which case the discount and startup prompts
        // run. When an update dialog is shown, neither runs during this call.
        boolean showPrompt = true;
        // An update is needed only when the server's version code is strictly greater than the
        // installed one. Example: installed 41 and server 42 gives a prompt; 42 against 42 gives
        // none.
        if (config.getVerisonInfo() != null && versionCode < config.getVerisonInfo().getVersionCode()) {
            updateDialog = new ConfirmDialog(activity);
            // Because setDismissOnClick(false) is set below, the buttons do not close the dialog
            // on their own, so each handler dismisses it explicitly.
            updateDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onCancel() {
                    updateDialog.dismiss();
                }

                @Override
                public void onConfirm() {
                    CoreUtils.openMarket(activity);
                    // For a forced update the dialog stays open after the market opens. With the
                    // cancel button hidden, setCancelable(false) and no outside-touch cancel, the
                    // user has no button, back press or outside touch to close it.
                    if (!config.getVerisonInfo().isForces()) {
                        updateDialog.dismiss();
                    }
                }
            });
            updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Resetting both the field and the static flag lets discount dialogs show
                    // again.
                    updateDialog = null;
                    updateDialogShowing = false;
                }
            });
            updateDialog.setDismissOnClick(false);
            updateDialog.setTitle(R.string.new_versiong_tip);
            // The format argument is the server's version name; a forced update uses a different
            // message string.
            String message = activity.getResources().getString(config.getVerisonInfo().isForces() ? R.string.new_versiong_msg_forces :
                    R.string.new_versiong_msg, config.getVerisonInfo().getVersion());
            ((TextView) updateDialog.findViewById(R.id.message)).setText(message);
            updateDialog.setYesButtonText(R.string.go_new_version);
            updateDialog.setNoButtonText(R.string.later_again);
            updateDialog.setCancelable(false);
            if (config.getVerisonInfo().isForces()) {//如果强制更新，隐藏取消按钮
                updateDialog.hideNoButton();
            }
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.show();
            updateDialogShowing = true;
            showPrompt = false;
        }
        if (showPrompt) {
            loadDiscount(activity, barContainer, restart);
            showStartupPrompts(activity, restart);
        }
    }

    /**
     * Replaces the container's contents with the countdown bar; a null container does nothing.
     * Open-ended events show a fixed text line; other events start a timer that hides the
     * container when it reaches zero. This method never sets the container to visible, so a
     * container hidden earlier stays hidden.
     */
    public void showCountDown(final Context context, final ViewGroup container, long millis, Discount discount) {
        if (container == null) {
            return;
        }
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        cancelCountDown();
        // With a non-null root, View.inflate attaches the layout and returns the root, so
        // countView is the container itself and the lookups below search its children.
        View countView = View.inflate(context, R.layout.pop_count_down, container);
        final TextView countDownTv = countView.findViewById(R.id.tv_countdown);
        if (discount != null && discount.getEvent() != null && (discount.getEvent().getTotal_time() == -1)) {
            if (discount.getEvent().getEventContent() != null) {
                // The text is built from the title, product name, original price and discount
                // price; when eventContent is null, the text view keeps whatever its layout
                // defines.
                countDownTv.setText(discount.getEvent().getEventContent().getTitle() + ":" + discount.getEvent().getEventContent().getProduct_name() +
                        "原价" + discount.getEvent().getEventContent().getOriginal_price() + "现仅需" + discount.getEvent().getEventContent().getDiscount_price());
            }
        } else {
            // Ticks every 100 ms, and each tick formats the remaining time with
            // TimeUtils.formatMillis into the countdown_tip string.
            countDownTimer = new CountDownTimer(millis, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    countDownTv.setText(context.getString(R.string.countdown_tip, TimeUtils.formatMillis(millisUntilFinished)));
                }

                @Override
                public void onFinish() {
                    container.setVisibility(View.GONE);
                    // Clearing the field means a later cancelCountDown does nothing for a timer
                    // that has already finished.
                    countDownTimer = null;
                }
            };
            countDownTimer.start();
        }


        // Closing the bar cancels the timer and hides the container through onCountDownClose.
        countView.findViewById(R.id.close).setOnClickListener(v -> onCountDownClose(container, v));
    }

    /**
     * 载入在线配置参数
     */
    public void loadConfig(final FragmentActivity activity, final ViewGroup barContainer) {
        // The cache is used when it was fetched less than 24 h ago and the channel is not "Alpha";
        // otherwise a fresh fetch is made. Example: a config cached 23 h ago is used, one cached
        // 25 h ago is refetched. Either way the flow ends in checkVersionUpdate with restart true.
        cachedConfig = (Config) JsonCache.readObject(getConfigCachePath());
        if (cachedConfig != null && System.currentTimeMillis() - cachedConfig.getLastGetTime() < 1000 * 60 * 60 * 24
                && !CommonApi.getInstance().getConfig().getChannel().contains("Alpha")) {//1天以内
            // The installed version code comes from CommonApi's local config, not from the cached
            // server config.
            checkVersionUpdate(activity, barContainer, cachedConfig, CommonApi.getInstance().getConfig().getVersionCode(), true);
            return;
        }
        ConfigAPi configAPi = new ConfigAPi(activity);
        configAPi.getConfig(CommonApi.getInstance().getConfig().getVersionCode())//获取配置参数
                .subscribe(new Observer<ResponseResult<Config>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Logger.info("getConfig onSubscribe", d.toString());
                    }

                    @Override
                    public void onNext(ResponseResult<Config> responseResult) {
                        // Any code other than 0 carries no config and is handled like onError.
                        if (responseResult.getCode() != 0) {
                            loadDiscount(activity, barContainer, true);
                            showStartupPrompts(activity, true);
                            return;
                        }
                        Config config = responseResult.getData();
                        // The fetch time is stamped before caching, for the 24-hour check at the
                        // top of this method.
                        config.setLastGetTime(System.currentTimeMillis());
                        JsonCache.writeObject(config, getConfigCachePath());
                        Logger.info("getConfig onNext");
                        cachedConfig = config;
                        // The update broadcast is sent only after a fresh fetch, not when the
                        // cache is used.
                        EventBus.send(new Intent(EventBus.configUpdateAction));
                        checkVersionUpdate(activity, barContainer, config, CommonApi.getInstance().getConfig().getVersionCode(), true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("getConfig onError", e);
                        loadDiscount(activity, barContainer, true);
                        showStartupPrompts(activity, true);
                    }

                    @Override
                    public void onComplete() {
                        Logger.info("getConfig onComplete");
                    }
                });
    }

    /**
     * Does nothing when no timer is running; clearing the field makes a repeated call do nothing
     * as well.
     */
    public void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Most decision paths end in exactly one of these two calls. The early return for a
     * destroyed activity calls neither.
     */
    public static interface DiscountCallback {
        /**
         * Called right after the discount dialog's show call and before the global show timestamp
         * is stored.
         */
        void onShow();

        /**
         * Called instead of onShow when a check declines, when the discount request fails, or when
         * it returns a nonzero code.
         */
        void onSkip();
    }

    /**
     * The config cache file shares the "config" cache directory with the discount cache.
     */
    public static String getConfigCachePath() {
        return new File(JsonCache.getCacheDir("config"), "config").getAbsolutePath();
    }

    /**
     * Nothing is shown while discounts are disabled. On the very first call this only clears the
     * first-start flag. After that, logged-in users get their data refreshed and then a campaign,
     * phone-bind or new-user prompt; users who are not logged in get a login prompt.
     */
    private void showStartupPrompts(final Activity activity, boolean restart) {
        if (CoreHelper.getInstance().isDiscountDisabled()) {//如果禁用打折，不做打折动作
            return;
        }
        // The default of true means the flag is missing on first launch; storing false lets every
        // later launch reach the prompts below.
        if (LocalStore.getInstance().getBoolean("KEY_IS_FIRST_START_APP", true)) {
            //如果是第一次启动，不弹出任何对话框
            LocalStore.getInstance().putBoolean("KEY_IS_FIRST_START_APP", false);
            return;
        }
        if (CommonApi.getUserManager().isLoggedIn()) {//如果登录了
            CommonApi.getUserManager().refreshUser()
                    .subscribe(new Observer<ResponseResult<com.lordavia.commonapi.entiy.User2>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ResponseResult<com.lordavia.commonapi.entiy.User2> userResponseResult) {
                            // After the refresh, the user is read from the manager rather than
                            // from the response; a null user stops here with no dialog.
                            com.lordavia.commonapi.entiy.User2 user = CommonApi.getUserManager().getUser();
                            if (user == null) {
                                return;
                            }
                            // Without a campaign, a phone-bind dialog appears if the config
                            // enables it, and the new-user and reward dialogs appear too but only
                            // when restart is true. Users with a campaign see only the campaign
                            // dialog.
                            if (user.getCampaign() == null) {
                                if (cachedConfig != null && cachedConfig.isShowPhoneBind()) {//如果启用了手机绑定，显示手机绑定通知
                                    PhoneBindDialog dialog = new PhoneBindDialog(activity);
                                    dialog.show();
                                }
                                if (!restart) {
                                    return;
                                }
                                NewUserDialog newUserDialog = new NewUserDialog(activity);
                                newUserDialog.show();
                                RewardDialog rewardDialog = new RewardDialog(activity);
                                rewardDialog.show();
                                return;
                            }
                            CampaignDialog campaignDialog = new CampaignDialog(activity, user.getCampaign());
                            campaignDialog.show();
                        }

                        // Refresh errors are ignored, so no prompt appears.
                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        } else {
            //未登录时提示登录
            LoginPromptDialog dialog = new LoginPromptDialog(activity);
            dialog.show();
        }

    }

    /**
     * Opens a bottom popup with email and phone options. It dims the window to alpha 0.3 while
     * open and restores 1.0 on dismiss. getEmail and getPhone throw when unset, so FeedbackHelper
     * needs both configured before this is called.
     */
    public static void showFeedbackPopup(final Activity activity) {
        View view = View.inflate(activity, R.layout.pop_feedback_select, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tv = popupWindow.getContentView().findViewById(R.id.email);
        tv.setText(activity.getString(R.string.email_feedback, FeedbackHelper.getInstance().getEmail()));
        tv.setOnClickListener(v -> sendFeedbackEmail(activity, popupWindow, v));
        tv = popupWindow.getContentView().findViewById(R.id.phone);
        tv.setText(activity.getString(R.string.phone_feedback, FeedbackHelper.getInstance().getPhone()));
        tv.setOnClickListener(v -> callFeedbackPhone(activity, popupWindow, v));
        // Focusable plus outside-touchable lets a back press or an outside tap dismiss the popup,
        // which also runs the alpha restore.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(com.lordavia.opensdk.core.R.style.pay_pop_anim);
        // The same attributes object is changed and reapplied both when dimming and in the dismiss
        // listener.
        final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                params.alpha = 1.0f;
                activity.getWindow().setAttributes(params);
            }
        });
        params.alpha = 0.3f;
        activity.getWindow().setAttributes(params);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private static void sendFeedbackEmail(Activity activity, PopupWindow popupWindow, View v) {
        try {
            // When no app can handle the mail intent, startActivity throws
            // ActivityNotFoundException, a RuntimeException; it is caught here and the popup stays
            // open.
            activity.startActivity(FeedbackHelper.getInstance().buildFeedbackIntent());
            popupWindow.dismiss();
        } catch (RuntimeException e) {
        }
    }

    private static void callFeedbackPhone(Activity activity, PopupWindow popupWindow, View v) {
        // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + FeedbackHelper.getInstance().getPhone())));
        popupWindow.dismiss();
    }

    /**
     * Tries the SDK customer service first, then the feedback popup, and returns true when either
     * one opened.
     */
    public static boolean showFeedbackIfAvailable(Activity activity) {
        if (CustomerServiceManager.getInstance().getCustomerService() != null) {
            CustomerServiceManager.getInstance().getCustomerService().open();
            return true;
        } else if (FeedbackHelper.getInstance().buildFeedbackIntent() != null) {
            // 如果用户定义了邮箱意图，显示自定义弹窗
            showFeedbackPopup(activity);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the cached config's section when present. Otherwise it builds a new default each
     * call, with freeDJ 10, adUnLockDJ 3 and openDJ false, so changes made to that object are not
     * kept.
     */
    @Nullable
    public Config.PangrowthConfig getPangrowthConfig() {
        if (cachedConfig != null && cachedConfig.getPangrowthConfig() != null) {
            Logger.debug("getPangrowthConfig ：读取在线配置");
            Logger.debug("getPangrowthConfig 在线配置isOpenDJ：" + cachedConfig.getPangrowthConfig().isOpenDJ());
            Logger.debug("getPangrowthConfig 在线配置getFreeDJ：" + cachedConfig.getPangrowthConfig().getFreeDJ());
            Logger.debug("getPangrowthConfig 在线配置getAdUnLockDJ：" + cachedConfig.getPangrowthConfig().getAdUnLockDJ());
            return cachedConfig.getPangrowthConfig();
        } else {
            Logger.debug("getPangrowthConfig ：读取默认配置");
            Config.PangrowthConfig defaults = new Config.PangrowthConfig();
            defaults.setFreeDJ(10);
            defaults.setAdUnLockDJ(3);
            defaults.setOpenDJ(false);
            Logger.debug("getPangrowthConfig 默认配置isOpenDJ：" + defaults.isOpenDJ());
            Logger.debug("getPangrowthConfig 默认配置getFreeDJ：" + defaults.getFreeDJ());
            Logger.debug("getPangrowthConfig 默认配置getAdUnLockDJ：" + defaults.getAdUnLockDJ());
            return defaults;
        }
    }
}
