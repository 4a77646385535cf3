/*
 * Exercises the VIP purchase screen under Robolectric against the server that ServerScreens starts
 * once per class, seeded with a one-month product and a monthly subscription. Each test starts
 * signed out and, where it needs a buyer, registers one by email with the code read from the
 * server log. The await helper idles the main looper until a condition holds. Purchases go through
 * the pay-channel popup to the Huawei IAP process screen or to the Alipay process screen, with the
 * admin endpoint marking orders paid. The tests then check the success or failure screens, the
 * toasts and the stored user.
 */
package com.lordavia.commonui.vip;

import static com.lordavia.commonui.ServerScreens.admin;
import org.junit.Rule;
import com.lordavia.commonapi.util.FreshEventBus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonui.ServerScreens;
import com.lordavia.commonui.account.act.LoginActivity;
import com.lordavia.commonui.util.TimeUtils;
import com.lordavia.commonui.vip.act.BeComeVipActivity;
import com.lordavia.commonui.vip.act.BuyVipFailedActivity;
import com.lordavia.commonui.vip.act.BuyVipSuccessActivity;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.UserTokenLoader;
import com.lordavia.common.PayManager;
import com.lordavia.commonui.R;
import com.lordavia.opensdk.ali.AliPayProcessActivity;
import com.lordavia.opensdk.core.pay.PayChannel;
import com.lordavia.opensdk.core.pay.dto.PayOrder;
import com.lordavia.opensdk.core.pay.dto.PayResult;
import com.lordavia.opensdk.huawei.pay.HuaweiPayProcessActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The VIP screen against the server's stand-in and the billing stand-ins, with the app's pay set-up
 * (com.lordavia.common.PayManager), opensdk's channel picker and the style MyApplication sets.
 */
@RunWith(RobolectricTestRunner.class)
public class VipPurchaseTest {
    @Rule
    public final FreshEventBus freshEventBus = new FreshEventBus();

    /**
     * Counts sign-ups across the class so each buyer gets an address no earlier test used; it is
     * static because JUnit creates a new instance for every test.
     */
    private static int users;
    /**
     * The test application, whose shadow yields started activities and popup windows.
     */
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerScreens.start();
        // Requests run where they are made: UserManager swaps the signed-in user on the thread that
        // merges a refresh, and the screens must not see it half-done.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Prices are in hundredths: 1200 shows as 12.0, the original 1800 as 18.00, and the
        // subscription's 900 as 9.0; the one-month product, listed first, is selected when the
        // screen opens.
        admin("/admin/products", "{\"commodity_id\":\"m1\",\"name\":\"1 month\",\"price\":1200,\"original_price\":1800,"
                + "\"validity_period\":30,\"huawei_product_id\":\"vip_m1\",\"preferential\":1}");
        admin("/admin/products", "{\"commodity_id\":\"s1\",\"name\":\"Monthly renewal\",\"price\":900,\"original_price\":1200,"
                + "\"validity_period\":31,\"huawei_product_id\":\"vip_s1\",\"is_subscription\":true}");
    }

    @AfterClass
    public static void stopServer() {
        ServerScreens.stop();
        // Resetting drops the trampoline io handler, so later test classes get the normal io
        // scheduler again.
        RxJavaPlugins.reset();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the token makes every test start signed out; the logged-out test relies on
        // this, and the others sign up themselves.
        UserTokenLoader.getInstance().setUserToken(null, false);
    }


    /** Registers and signs in a new user by email, with the code from the server's log. */
    static void signUp(Activity activity) throws Exception {
        // The pre-increment makes the first address use 1, and each later one the next number.
        String email = "buyer" + (++users) + "@mail.example";
        // A one-slot array so the lambdas can write back; it first holds the send-code response's
        // data, then the registration's response code.
        Object[] answer = new Object[1];
        CommonApi.getApi().sendEmailCode(email, "en").subscribe(r -> answer[0] = r.getData());
        await(() -> answer[0] != null);
        // The server logs the six-digit code; the email is quoted so its dots match literally, and
        // find() takes the first match.
        Matcher m = Pattern.compile("verification code for " + Pattern.quote(email) + ": (\\d{6})")
                .matcher(ServerScreens.logText());
        assertTrue(m.find());
        // The arguments are evaluated before subscribe overwrites answer[0], so the send-code data
        // still reaches this call; success is a response code of 0.
        CommonApi.getUserManager().registerByEmail(activity, email, "secret1", m.group(1), (String) answer[0], 3)
                .subscribe(r -> answer[0] = r.getCode());
        await(() -> Integer.valueOf(0).equals(answer[0]));
    }

    /** Runs the main looper, where server answers are posted, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any idling, so one that already holds returns at once.
        boolean met = condition.getAsBoolean();
        // At most 500 rounds of idling the main looper and sleeping 20 ms, about 10 seconds,
        // before the assertion fails; the sleep gives work off the main thread time to post its
        // answers.
        for (int i = 0; i < 500 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Opens the VIP screen once the server's products are listed. */
    BeComeVipActivity openVip() throws InterruptedException {
        BeComeVipActivity vip = Robolectric.buildActivity(BeComeVipActivity.class).setup().get();
        RecyclerView prices = vip.findViewById(R.id.price_rl);
        // Two rows means both seeded products have arrived.
        await(() -> prices.getAdapter().getItemCount() == 2);
        return vip;
    }

    Intent nextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields the next start
        // in order; polling covers starts that follow a server answer.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Ticks the agreement and buys the selected product through the Huawei channel. */
    Intent buyWithHuawei(BeComeVipActivity vip) throws InterruptedException {
        ((CheckBox) vip.findViewById(R.id.check_agree)).setChecked(true);
        // With the box ticked and a user signed in, the buy button opens the channel picker that
        // is read next.
        vip.findViewById(R.id.buy).performClick();
        return payWithHuawei();
    }

    /** Picks Huawei in the channel picker and returns the start of the IAP round trip. */
    Intent payWithHuawei() throws InterruptedException {
        // The application's latest popup window is the picker the buy button just opened.
        PopupWindow picker = shadowOf(app).getLatestPopupWindow();
        picker.getContentView().findViewById(com.lordavia.opensdk.core.R.id.pay_huawei_tv).performClick();
        Intent started = nextStarted();
        // Huawei is picked by the opensdk picker's own view id, and that choice must start its IAP
        // process screen.
        assertEquals(HuaweiPayProcessActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServersProductsWithPrices() throws Exception {
        // An unstarted activity is enough as the context for registration.
        signUp(Robolectric.buildActivity(Activity.class).get());
        BeComeVipActivity vip = openVip();

        assertEquals("1 month", text(vip, R.id.tv_now_price_name));
        // The selected product's 1200 shows as 12.0, and its original 1800 as 18.00 through the
        // price_org string.
        assertEquals("12.0", text(vip, R.id.now_price));
        assertEquals(vip.getString(R.string.price_org, "18.00"), text(vip, R.id.origin_price));
        RecyclerView prices = vip.findViewById(R.id.price_rl);
        // Laying out the list creates the view holders that findViewHolderForAdapterPosition
        // needs.
        prices.measure(0, 0);
        prices.layout(0, 0, 1000, 1000);
        assertEquals("9.0", text(prices.findViewHolderForAdapterPosition(1).itemView, R.id.price_tv));
    }

    @Test
    public void aPermanentVipSeesTheProductTheyPick() throws Exception {
        signUp(Robolectric.buildActivity(Activity.class).get());
        BeComeVipActivity vip = openVip();
        // The signed-in user is edited through its JSON form, with vip on and expired_at set to
        // always, and saved back before a product is picked.
        JsonObject user = new Gson().toJsonTree(CommonApi.getUserManager().getUser()).getAsJsonObject();
        user.addProperty("vip", true);
        user.addProperty("expired_at", "always");
        CommonApi.getUserManager().saveUser(new Gson().fromJson(user, User2.class));

        RecyclerView prices = vip.findViewById(R.id.price_rl);
        prices.measure(0, 0);
        prices.layout(0, 0, 1000, 1000);
        // Picking the subscription at position 1 must update the header to its name and 9.0, even
        // for this permanent VIP.
        assertTrue(prices.findViewHolderForAdapterPosition(1).itemView.performClick());
        assertEquals("Monthly renewal", text(vip, R.id.tv_now_price_name));
        assertEquals("9.0", text(vip, R.id.now_price));
    }

    @Test
    public void buyingWithoutTheAgreementSaysSo() throws Exception {
        signUp(Robolectric.buildActivity(Activity.class).get());
        BeComeVipActivity vip = openVip();

        // The agreement box is left unticked.
        vip.findViewById(R.id.buy).performClick();
        // Idling lets the toast be posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(vip.getString(R.string.vip_agree_tip, vip.getString(R.string.vip_agreement_title_tip), ""),
                ShadowToast.getTextOfLatestToast());
        // No channel picker was opened.
        assertEquals(null, shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void aLoggedOutBuyerIsSentToLogIn() throws Exception {
        // There is no sign-up, since setUp cleared the token; the buy button opens a login prompt,
        // and its yes button leads to LoginActivity.
        BeComeVipActivity vip = openVip();

        vip.findViewById(R.id.buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anUnpaidPurchaseShowsTheStoresReason() throws Exception {
        signUp(Robolectric.buildActivity(Activity.class).get());
        Intent iap = buyWithHuawei(openVip());
        // The one-month product is bought as a consumable, not a subscription.
        assertEquals(IapClient.PriceType.IN_APP_CONSUMABLE, iap.getIntExtra("EXTRA_PRICE_TYPE", -1));
        // Without Iap.allowNextPurchase the purchase goes unpaid and the process screen moves on
        // to the failure screen.
        Robolectric.buildActivity(HuaweiPayProcessActivity.class, iap).setup();

        Intent failed = nextStarted();
        assertEquals(BuyVipFailedActivity.class.getName(), failed.getComponent().getClassName());
        BuyVipFailedActivity screen = Robolectric.buildActivity(BuyVipFailedActivity.class, failed).setup().get();
        // The failure screen puts the store's message into the pay_error_reason text.
        assertEquals(screen.getString(R.string.pay_error_reason, "The payment did not go through"), text(screen, R.id.pay_error_reason_tv));
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndShowsTheNewExpiry() throws Exception {
        signUp(Robolectric.buildActivity(Activity.class).get());
        Iap.allowNextPurchase();
        Intent iap = buyWithHuawei(openVip());
        // The order, named by the out trade number in the IAP intent, is marked paid before the
        // process screen runs, so its verification can succeed.
        admin("/admin/orders/" + iap.getStringExtra("EXTRA_OUT_TRADE_NO") + "/paid", "{}");
        ShadowActivity process = shadowOf(Robolectric.buildActivity(HuaweiPayProcessActivity.class, iap).setup().get());
        // The process screen's next start is the IAP request, and answering it with RESULT_OK
        // completes the purchase on the device side.
        process.receiveResult(nextStarted(), Activity.RESULT_OK, new Intent());

        Intent succeeded = nextStarted();
        assertEquals(BuyVipSuccessActivity.class.getName(), succeeded.getComponent().getClassName());
        BuyVipSuccessActivity screen = Robolectric.buildActivity(BuyVipSuccessActivity.class, succeeded).setup().get();
        await(() -> CommonApi.getUserManager().isVip());
        // The expected text is built with the same date formatting, from the user as saved once
        // VIP.
        String expiry = TimeUtils.formatIsoDate(CommonApi.getUserManager().getUser().getExpired_at());
        await(() -> text(screen, R.id.vip_expire).equals(screen.getString(R.string.vip_expire_time, expiry)));
    }

    @Test
    public void aPaidPurchaseTheServerMissedIsDeliveredAtTheNextStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        signUp(activity);
        Iap.allowNextPurchase();
        Intent iap = buyWithHuawei(openVip());
        ShadowActivity process = shadowOf(Robolectric.buildActivity(HuaweiPayProcessActivity.class, iap).setup().get());
        process.receiveResult(nextStarted(), Activity.RESULT_OK, new Intent());
        // This time the order is not marked paid first, so the failure screen starts although the
        // store reported success.
        assertEquals(BuyVipFailedActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Once the order is paid, starting Huawei pay with true delivers the pending purchase and
        // shows the restore toast.
        admin("/admin/orders/" + iap.getStringExtra("EXTRA_OUT_TRADE_NO") + "/paid", "{}");
        PayManager.startHuaweiPay(activity, true);
        await(() -> activity.getString(com.lordavia.opensdk.core.R.string.purchase_restored).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUnpaidAlipayPurchaseIsPaidThroughPayTaskAndFails() throws Exception {
        // A signed order whose status field carries the order string; this test needs no sign-up
        // or server product.
        PayOrder order = new Gson().fromJson("{\"status\":\"app_id=1&biz_content={}\"}", PayOrder.SignedOrder.class);
        PayResult[] paid = new PayResult[1];
        // The opensdk PayManager takes this purchase, not the app's, and its callback stores the
        // result.
        com.lordavia.opensdk.core.pay.PayManager.getInstance().purchase(PayChannel.PayType.ALI_PAY, order, r -> paid[0] = r);
        // The Alipay process screen is built from the intent the purchase started.
        Robolectric.buildActivity(AliPayProcessActivity.class, nextStarted()).setup();

        await(() -> paid[0] != null);
        // The purchase fails with the message the payment returned.
        assertEquals(PayResult.ResultStatus.FAILED, paid[0].getStatus());
        assertEquals("The payment did not go through", paid[0].getMessage());
    }

    @Test
    public void anAlipaySubscriberCancelsTheSubscription() throws Exception {
        signUp(Robolectric.buildActivity(Activity.class).get());
        // A subscription that the server knows, with Alipay as the way it was paid.
        Object[] order = new Object[1];
        // Orders subscription s1 once; the response's out trade number names the order to mark
        // paid, and it is the developerPayload verified next.
        CommonApi.getUserManager().requestPayOrder("[{\"goods\":{\"id\":\"s1\"},\"goods_count\":1}]", 1)
                .subscribe(r -> order[0] = r.getData().getOut_trade_no());
        await(() -> order[0] != null);
        admin("/admin/orders/" + order[0] + "/paid", "{}");
        CommonApi.getUserManager().verifySubscription("{\"developerPayload\":\"" + order[0] + "\"}", "", 1)
                .subscribe(r -> order[0] = r.getData().getPay_result());
        // Waits for verification to return a pay_result of 0.
        await(() -> Integer.valueOf(0).equals(order[0]));
        BeComeVipActivity vip = openVip();
        // The saved user is rewritten with pay_method 4 in place of 2; if its JSON has no
        // pay_method of 2, the replace changes nothing and the user is saved unchanged.
        String json = new Gson().toJson(CommonApi.getUserManager().getUser()).replace("\"pay_method\":2", "\"pay_method\":4");
        CommonApi.getUserManager().saveUser(new Gson().fromJson(json, User2.class));

        // Cancelling passes two prompts, the custom dialog's no button and then the alert dialog's
        // negative button, before the success toast.
        vip.findViewById(R.id.cancel_subscribe_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        await(() -> vip.getString(R.string.cancel_subscribe_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
