/*
 * Drives the account, config, storage and image-censor clients that ApiManager.init wires up
 * against the server that ServerScreens starts once for the class. admin calls seed the server,
 * and codeFromLog reads the email codes it sent. The server keeps its state across tests, so each
 * sign-up uses a fresh email from a static counter. setUp re-initialises ApiManager and clears the
 * user token, so every test starts signed out. With RxAndroid's main-thread scheduler set to
 * trampoline, most answers come back synchronously on the calling thread; only the download is
 * awaited. Several tests remove and restore the api or plant stale tokens to exercise the retry
 * and recovery paths.
 */
package com.lordavia.commonapi;

import static com.lordavia.commonui.ServerScreens.admin;
import static com.lordavia.commonui.ServerScreens.codeFromLog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.util.Base64;

import com.lordavia.commonapi.bos.BosDispatcher;
import com.lordavia.commonapi.bos.BosTransfer;
import com.lordavia.commonapi.entiy.BaiduToken;
import com.lordavia.commonapi.entiy.Config;
import com.lordavia.commonapi.entiy.Discount;
import com.lordavia.commonapi.entiy.LoginingInfo;
import com.lordavia.commonapi.entiy.QuestionBean;
import com.lordavia.commonapi.entiy.RepairDetail;
import com.lordavia.commonapi.entiy.RepairHistoryBean;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.ToutiaoResponse;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.util.LocalStore;
import com.google.gson.Gson;
import com.lordavia.commonui.ServerScreens;
import com.lordavia.metaldecector.net.ApiManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The account and config client against the server stand-in, through UserManager, LordaviaApi,
 * ConfigAPi and BosDispatcher as ApiManager sets them up.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonApiServerTest {
    /**
     * Counter for unique emails. It is static so that it keeps growing across the per-test
     * instances JUnit creates.
     */
    private static int users;
    private Activity activity;
    private UserManager account;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerScreens.start();
        // Results are delivered where they arrive instead of on the (paused) main looper.
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @AfterClass
    public static void stopServer() {
        ServerScreens.stop();
        RxAndroidPlugins.reset();
    }

    @Before
    public void setUp() {
        // Re-initialised before each test. The user token is cleared afterwards so that no user
        // from an earlier test stays signed in.
        ApiManager.init((Application) RuntimeEnvironment.getApplication());
        UserTokenLoader.getInstance().setUserToken(null, false);
        account = ApiManager.getAccount();
        activity = Robolectric.buildActivity(Activity.class).get();
    }



    /**
     * Registers a new user by email with the code from the server's log; the user is then signed
     * in.
     */
    private String signUp() throws Exception {
        String email = "user" + (++users) + "@mail.example";
        // The returned data is the token that must accompany the email code when registering.
        ResponseResult<String> sent = CommonApi.getApi().sendEmailCode(email, "en").blockingFirst();
        assertEquals(0, sent.getCode());
        ResponseResult<User2> registered = account.registerByEmail(activity, email, "secret1", codeFromLog(email), sent.getData(), 3).blockingFirst();
        assertEquals(0, registered.getCode());
        // The login refreshes the user on an io thread; its answer must not land later, after the
        // test has changed or dropped the user.
        long end = System.currentTimeMillis() + 30000;
        while (account.getUser() == registered.getData() && System.currentTimeMillis() < end) Thread.sleep(10);
        return email;
    }

    @Test
    public void registersByEmailAndLogsIn() throws Exception {
        String email = signUp();
        assertTrue(account.isLoggedIn());
        account.logout();
        assertFalse(account.isLoggedIn());

        // Login type 3 is the email login used at registration, and it is expected back as the
        // user's login_way.
        assertEquals(0, account.login(activity, new LoginingInfo(email, "secret1", 3)).blockingFirst().getCode());
        assertEquals(email, account.getUser().getEmail());
        assertEquals(3, account.getUser().getLogin_way());
    }

    @Test
    public void fetchesAndUpdatesTheUser() throws Exception {
        signUp();
        // Only the e_name and e_sex values set here are checked below.
        assertEquals(0, account.updateUserInfo(null, null, "Neo", null, 1, "2000-01-02").blockingFirst().getCode());

        // fetchUserInfo reads the server's copy; refreshUser then stores it locally, where getUser
        // shows it.
        assertEquals("Neo", account.fetchUserInfo().blockingFirst().getData().getE_name());
        account.refreshUser().blockingFirst();
        assertEquals("Neo", account.getUser().getE_name());
        assertEquals(1, account.getUser().getE_sex());
    }

    @Test
    public void loadsConfigAndADiscountOnce() throws Exception {
        // Config is stored per application id, so the package name of the test activity selects
        // it.
        admin("/admin/config?app=" + activity.getPackageName(), "{\"verisonInfo\":{\"versionCode\":70,\"version\":\"7.0\",\"forces\":true},\"showPhoneBind\":true}");
        // The discount can be used once for the ENTRY_LOGIN timing: after useDiscount, the same
        // query reports none.
        admin("/admin/discounts", "{\"repTiming\":\"ENTRY_LOGIN\",\"event\":{\"total_time\":600,\"interval\":60,"
                + "\"eventContent\":{\"title\":\"Half price\"},\"vipProducts\":{\"vip_products\":[{\"commodity_id\":\"p9\",\"price\":600}]}}}");
        ConfigAPi configApi = new ConfigAPi(activity);

        Config config = configApi.getConfig(69).blockingFirst().getData();
        assertEquals(70, config.getVerisonInfo().getVersionCode());
        assertTrue(config.getVerisonInfo().isForces() && config.isShowPhoneBind());

        Discount discount = configApi.getDiscount("ENTRY_LOGIN").blockingFirst().getData();
        assertTrue(discount.isHasDiscounts());
        // The expiry must lie in the future right after the discount is handed out.
        assertTrue(discount.getExpireDate() > System.currentTimeMillis());
        assertEquals("Half price", discount.getEvent().getEventContent().getTitle());
        assertEquals("p9", discount.getEvent().getVipProducts().getVip_products().get(0).getCommodity_id());
        assertEquals(0, configApi.useDiscount("ENTRY_LOGIN", discount.getId()).blockingFirst().getCode());
        assertFalse(configApi.getDiscount("ENTRY_LOGIN").blockingFirst().getData().isHasDiscounts());
    }

    @Test
    public void listsFaqAndKeepsATicket() throws Exception {
        admin("/admin/questions", "{\"question\":\"How do I calibrate?\",\"answer\":\"Wave the phone in an 8.\"}");
        List<QuestionBean> faq = CommonApi.getApi().getQuestions(5).blockingFirst().getData();
        // The seeded question is expected at the end of the list, after any questions the server
        // already had.
        assertEquals("How do I calibrate?", faq.get(faq.size() - 1).getQuestion());

        signUp();
        // The ticket's first record carries the image key; adding one more record gives two.
        String id = account.createRepair(1, "It beeps all the time", Arrays.asList("image_assets/feedback/a.png"), "me", "").blockingFirst().getData().getId();
        RepairDetail detail = account.addRepairRecord(id, "Still beeping", null).blockingFirst().getData();
        assertEquals(2, detail.getRecords().size());
        assertEquals("image_assets/feedback/a.png", account.getRepairDetail(id).blockingFirst().getData().getRecords().get(0).getImages().get(0));

        assertEquals(0, account.finishRepair(id).blockingFirst().getCode());
        // The freshly signed-up user has only this ticket, so it is the first in the list, and
        // status 2 is what finishing it leaves.
        RepairHistoryBean ticket = account.getRepairs().blockingFirst().getData().get(0);
        assertEquals(id, ticket.getId());
        assertEquals(2, ticket.getStatus());
    }

    @Test
    public void uploadsAnImageAndReadsItBack() throws Exception {
        signUp();
        File image = new File(activity.getCacheDir(), "avatar.jpeg");
        byte[] bytes = "not really a jpeg".getBytes(StandardCharsets.UTF_8);
        Files.write(image.toPath(), bytes);
        // The key from createHeadImageKey is appended to the head base URL taken from the config.
        String url = CommonApi.getInstance().getConfig().getHuaweiHeadBaseBosUrl() + account.createHeadImageKey();
        boolean[] uploaded = new boolean[1];
        BosDispatcher.getInstance().uploadUri(url, Uri.fromFile(image), listener(() -> uploaded[0] = true));
        // Checked right after the call, so the upload must report completion before uploadUri
        // returns.
        assertTrue(uploaded[0]);

        File copy = new File(activity.getCacheDir(), "copy.jpeg");
        CountDownLatch done = new CountDownLatch(1);
        // The download completes on another thread, so the latch waits up to 20 s for onComplete.
        BosDispatcher.getInstance().downloadFile(url, copy, listener(done::countDown));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The bytes are not a real JPEG; only the round trip of the exact content is checked.
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void replacesARejectedStorageTokenOnce() throws Exception {
        signUp();
        // Plants a cached storage token for the head bucket, which the server refuses.
        LocalStore.getInstance().put(LocalStore.LOCAL_PATH + "metaldetector-head_",
                "{\"accessKeyId\":\"AKrevoked\",\"secretAccessKey\":\"s\",\"sessionToken\":\"t\"}");
        File image = new File(activity.getCacheDir(), "head.jpeg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        boolean[] uploaded = new boolean[1];
        // The cached token is refused (InvalidSessionToken): it is dropped, a new one fetched and
        // the upload repeated.
        BosDispatcher.getInstance().uploadUri(CommonApi.getInstance().getConfig().getBaiduHeadBaseBosUrl() + "a.jpeg",
                Uri.fromFile(image), listener(() -> uploaded[0] = true));
        assertTrue(uploaded[0]);
    }

    @Test
    public void grantsVipOnlyForAnOrderMarkedPaid() throws Exception {
        admin("/admin/products", "{\"commodity_id\":\"m1\",\"name\":\"Month\",\"price\":990,\"validity_period\":30}");
        signUp();
        assertEquals("m1", CommonApi.getApi().getVipProducts(0, null).blockingFirst().getData().getVip_products().get(0).getCommodity_id());
        String order = account.requestPayOrder("[{\"goods\":{\"id\":\"m1\"},\"goods_count\":1}]", 0).blockingFirst().getData().getOut_trade_no();
        // The purchase names the order through its developerPayload.
        String purchase = "{\"developerPayload\":\"" + order + "\"}";

        // Pay result is 1 while the order is unpaid and 0 only after the admin call marks it paid;
        // only then does the refreshed user count as VIP.
        assertEquals(1, account.verifyPurchase(purchase, "sig", 0).blockingFirst().getData().getPay_result());
        admin("/admin/orders/" + order + "/paid", "");
        assertEquals(0, account.verifyPurchase(purchase, "sig", 0).blockingFirst().getData().getPay_result());
        account.refreshUser().blockingFirst();
        assertTrue(account.isVip());
    }

    @Test
    public void censorsABlockedAvatar() throws Exception {
        signUp();
        byte[] fine = {1, 2, 3};
        byte[] blocked = {6, 6, 6};
        // ISO-8859-1 maps each byte value 0–255 to one char, so the string carries exactly the
        // bytes 6, 6, 6 as the block entry.
        admin("/admin/censor/block", new String(blocked, StandardCharsets.ISO_8859_1));
        // NO_WRAP keeps the Base64 text on one line, without a trailing newline.
        ToutiaoResponse ok = CommonApi.getImageCensor().detectImage(Base64.encodeToString(fine, Base64.NO_WRAP)).blockingFirst();
        assertEquals(0, ok.getError());
        assertFalse(ok.getPredicts().get(0).isHit());
        assertTrue(CommonApi.getImageCensor().detectImage(Base64.encodeToString(blocked, Base64.NO_WRAP)).blockingFirst().getPredicts().get(0).isHit());
    }

    @Test
    public void censorPassesOnAFailedTokenRequest() {
        LocalStore.getInstance().putString("KEY_APP_TOKEN", "stale");
        try {
            CommonApi.getImageCensor().detectImage(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP)).blockingFirst();
            // Reached only if the censor answered even though the token request was refused.
            fail("the censor token request was refused");
        } catch (RuntimeException expected) {
            // The refusal of the stale app token, not a censor answer for an empty censor token.
        }
    }

    @Test
    public void keepsTheBucketNameWhereTheObjectKeyRepeatsIt() throws Exception {
        signUp();
        File image = new File(activity.getCacheDir(), "shot.png");
        Files.write(image.toPath(), "a feedback shot".getBytes(StandardCharsets.UTF_8));
        boolean[] uploaded = new boolean[1];
        // The bucket name also appears inside the object key. The read-back below shows the stored
        // path keeps both, so only the leading segment was taken as the bucket.
        BosDispatcher.getInstance().uploadUri("huawei://metaldetector-assets/feedback/metaldetector-assets.png",
                Uri.fromFile(image), listener(() -> uploaded[0] = true));
        assertTrue(uploaded[0]);
        // Reads the stored object straight from the server by its bucket and key path.
        assertEquals("a feedback shot", admin("GET", "/metaldetector-assets/feedback/metaldetector-assets.png", null));
    }

    @Test
    public void reportsAnUploadErrorWhenEachNewStorageTokenIsRefused() throws Exception {
        int[] issued = new int[1];
        // Replaces the head bucket's token source with one that issues a new refused key each time
        // (AKrevoked1, AKrevoked2, …), so the single retry fails as well.
        CommonApi.getInstance().getConfig().addBosUrl("baidu://metaldetector-head/", () -> Observable.just(new Gson().fromJson(
                "{\"accessKeyId\":\"AKrevoked" + (++issued[0]) + "\",\"secretAccessKey\":\"s\",\"sessionToken\":\"t\"}", BaiduToken.class)));
        File image = new File(activity.getCacheDir(), "head.jpeg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        boolean[] failed = new boolean[1];
        BosDispatcher.getInstance().uploadUri(CommonApi.getInstance().getConfig().getBaiduHeadBaseBosUrl() + "b.jpeg",
                Uri.fromFile(image), listener(() -> { }, () -> failed[0] = true));
        assertTrue(failed[0]);
    }

    /**
     * Listener whose errors are ignored.
     */
    private static BosTransfer.TransferListener listener(Runnable onComplete) {
        return listener(onComplete, () -> { });
    }

    /**
     * Adapts two Runnables into a transfer listener; progress reports are ignored.
     */
    private static BosTransfer.TransferListener listener(Runnable onComplete, Runnable onError) {
        return new BosTransfer.TransferListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete() {
                onComplete.run();
            }

            @Override
            public void onError() {
                onError.run();
            }
        };
    }

    @Test
    public void answersWrongCodeUsedEmailAndEmptyFieldAsTheScreensExpect() throws Exception {
        String email = "taken" + (++users) + "@mail.example";
        String codeToken = CommonApi.getApi().sendEmailCode(email, "en").blockingFirst().getData();
        String code = codeFromLog(email);
        // Picks a code that is sure to differ from the real one: 111111 when the real code is
        // 000000, otherwise 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // 1000: the register screen shows "code expired".
        assertEquals(1000, account.registerByEmail(activity, email, "pw", wrong, codeToken, 3).blockingFirst().getCode());
        // 4444 with the server's message, for an empty password.
        assertEquals(4444, account.registerByEmail(activity, email, "", code, codeToken, 3).blockingFirst().getCode());
        // The same code token still works after the two refused attempts.
        assertEquals(0, account.registerByEmail(activity, email, "pw", code, codeToken, 3).blockingFirst().getCode());
        // A used email: no new code is sent.
        ResponseResult<String> again = CommonApi.getApi().sendEmailCode(email, "en").blockingFirst();
        assertEquals(4444, again.getCode());
        assertNotNull(again.getMsg());
        // 1111: the login screen shows "login failed".
        assertEquals(1111, account.login(activity, new LoginingInfo(email, "nope", 3)).blockingFirst().getCode());
    }

    @Test
    public void refreshesAStaleAppTokenAndDropsARejectedUser() throws Exception {
        signUp();
        // Plants a stale app token while a user is signed in.
        LocalStore.getInstance().putString("KEY_APP_TOKEN", "stale");
        // 2222 makes the client fetch a new app token once and repeat the call.
        assertEquals(0, CommonApi.getApi().getQuestions(5).blockingFirst().getCode());

        // Plants a stale user token for the refresh below.
        UserTokenLoader.getInstance().setUserToken("stale", true);
        try {
            // The refresh may end in an error or an answer; what is checked is that the user ends
            // up signed out.
            account.refreshUser().blockingFirst();
        } catch (RuntimeException expected) {
            // 55555, then the stale token is refused on exchange: the local user is cleared.
        }
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void startsAnAppTokenRefreshAgainAfterOneFailedToStart() {
        LordaviaApi api = CommonApi.getApi();
        // Removes the api so that the token refresh cannot start; the account manager stays.
        CommonApi.getInstance().setManagers(null, account);
        try {
            AppTokenLoader.getInstance().getToken();
            fail("there is no api to request the token from");
        } catch (NullPointerException expected) {
            // The refresh failed to start.
        }
        // Restores the api that was taken out above.
        CommonApi.getInstance().setManagers(api, account);
        // Planted only now: a stale token makes any request still running elsewhere refresh it,
        // and such a refresh, in progress, would make the call above wait for it instead of failing.
        LocalStore.getInstance().putString("KEY_APP_TOKEN", "stale");
        // A value other than "stale" shows that the failed start left nothing blocking a new
        // refresh.
        assertNotEquals("stale", AppTokenLoader.getInstance().getToken().blockingFirst());
    }

    @Test
    public void startsAUserTokenRequestAgainAfterOneFailedToStart() throws Exception {
        signUp();
        // The token of the freshly signed-up user, kept to compare with the new one.
        String old = UserTokenLoader.getInstance().getUserToken();
        LordaviaApi api = CommonApi.getApi();
        CommonApi.getInstance().setManagers(null, account);
        try {
            UserTokenLoader.getInstance().requestToken();
            fail("there is no api to request the token from");
        } catch (NullPointerException expected) {
            // The request failed to start.
        }
        CommonApi.getInstance().setManagers(api, account);
        // A different token shows that a new request ran after the failed one.
        assertNotEquals(old, UserTokenLoader.getInstance().requestToken().blockingFirst());
    }
}
