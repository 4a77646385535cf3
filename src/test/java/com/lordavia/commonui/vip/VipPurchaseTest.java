package com.lordavia.commonui.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import com.huawei.hms.iap.IapClient;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.UserTokenLoader;
import com.lordavia.common.PayManager;
import com.lordavia.metaldecector.net.ApiManager;
import com.lordavia.opensdk.core.R;
import com.lordavia.opensdk.core.pay.PayService;
import com.lordavia.opensdk.core.pay.dto.PayResult;
import com.lordavia.opensdk.huawei.pay.HuaweiPayProcessActivity;
import com.lordavia.server.AppServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Buying VIP against the server's stand-in and the billing stand-ins, through the app's pay set-up
 * (com.lordavia.common.PayManager) and opensdk's channel picker.
 */
@RunWith(RobolectricTestRunner.class)
public class VipPurchaseTest {
    private static AppServer server;
    private static File log;
    private static int users;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        log = File.createTempFile("app-server", ".log");
        server = new AppServer(0, log.getPath());
        server.start();
        System.setProperty("lordavia.server", "http://127.0.0.1:" + server.getPort() + "/");
        admin("/admin/products", "{\"commodity_id\":\"m1\",\"name\":\"1 month\",\"price\":1200,\"original_price\":1800,"
                + "\"validity_period\":30,\"huawei_product_id\":\"vip_m1\",\"preferential\":1}");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("lordavia.server");
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApiManager.init(app);
        UserTokenLoader.getInstance().setUserToken(null, false);
        PayManager.initPayment(app);
    }

    static String admin(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Registers and signs in a new user by email, with the code from the server's log. */
    static void signUp(Activity activity) throws Exception {
        String email = "buyer" + (++users) + "@mail.example";
        Object[] answer = new Object[1];
        CommonApi.getApi().sendEmailCode(email, "en").subscribe(r -> answer[0] = r.getData());
        await(() -> answer[0] != null);
        Matcher m = Pattern.compile("verification code for " + Pattern.quote(email) + ": (\\d{6})")
                .matcher(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        assertTrue(m.find());
        CommonApi.getUserManager().registerByEmail(activity, email, "secret1", m.group(1), (String) answer[0], 3)
                .subscribe(r -> answer[0] = r.getCode());
        await(() -> Integer.valueOf(0).equals(answer[0]));
    }

    /** Runs the main looper until the condition holds; server answers arrive from other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Picks Huawei in the channel picker and returns the start of the IAP round trip. */
    Intent payWithHuawei() throws InterruptedException {
        PopupWindow picker = shadowOf(app).getLatestPopupWindow();
        picker.getContentView().findViewById(R.id.pay_huawei_tv).performClick();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(HuaweiPayProcessActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void unpaidPurchaseFailsWithTheStoresReason() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        signUp(activity);
        List<PayResult> results = new ArrayList<>();
        com.lordavia.opensdk.core.pay.PayManager.getInstance().requestOrder(activity, results::add,
                "[{\"goods\":{\"id\":\"m1\"},\"goods_count\":1}]", "vip_m1", PayService.ProductType.PURCHASE);

        Intent iap = payWithHuawei();
        assertEquals(IapClient.PriceType.IN_APP_CONSUMABLE, iap.getIntExtra("EXTRA_PRICE_TYPE", -1));
        assertNotNull(iap.getStringExtra("EXTRA_OUT_TRADE_NO"));
        Robolectric.buildActivity(HuaweiPayProcessActivity.class, iap).setup();

        await(() -> !results.isEmpty());
        assertEquals(PayResult.ResultStatus.FAILED, results.get(0).getStatus());
        assertEquals("The payment did not go through", results.get(0).getMessage());
    }
}
