/*
 * Checks the third-party sign-ins that LoginSetup.setup registers with LordaviaLoginManager by
 * driving each flow's activities under Robolectric and collecting what reaches one shared
 * listener. QQ and Alipay are walked through their process activity and the SDK's authorization
 * activity, whose dialog buttons are pressed. The WeChat answer is sent as an SDK message to
 * WXEntryActivity. Successful results are then handed to UserManager.login against the server that
 * ServerScreens starts once for the class. setUp resets the login services' singleton instances
 * before calling LoginSetup.setup, so no listener or state carries over between tests.
 */
package com.lordavia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lordavia.commonapi.UserManager;
import com.lordavia.commonapi.UserTokenLoader;
import com.lordavia.commonapi.entiy.LoginingInfo;
import com.lordavia.commonui.ServerScreens;
import com.lordavia.metaldecector.net.ApiManager;
import com.lordavia.opensdk.ali.AliLoginService;
import com.lordavia.opensdk.ali.AliOpenSdkProcessActivity;
import com.lordavia.opensdk.core.login.LoginService;
import com.lordavia.opensdk.core.login.LordaviaLoginManager;
import com.lordavia.opensdk.core.login.entiy.LoginMode;
import com.lordavia.opensdk.core.login.entiy.LoginResult;
import com.lordavia.opensdk.qq.QQLoginService;
import com.lordavia.opensdk.qq.QQOpenSdkProcessActivity;
import com.lordavia.opensdk.wechat.WechatLoginServiceImpl;
import com.lordavia.metaldetector.cn.wxapi.WXEntryActivity;
import com.alipay.sdk.app.OpenAuthActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.AuthActivity;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginSetupTest {

    /**
     * Every answer in arrival order: a LoginResult from onSuccess or the Integer code from
     * onError. Tests can therefore compare the whole list or cast its first element.
     */
    private final List<Object> answers = new ArrayList<>();
    private final LoginService.LoginListener listener = new LoginService.LoginListener() {
        @Override
        public void onSuccess(LoginResult data) {
            answers.add(data);
        }

        @Override
        public void onError(int code, String msg) {
            answers.add(code);
        }
    };
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerScreens.start();
        // Main-thread Rx steps run at once on the subscribing thread, so they never wait on
        // Robolectric's paused main looper.
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @AfterClass
    public static void stopServer() {
        ServerScreens.stop();
        // Restores the default scheduler handler for the test classes that run later.
        RxAndroidPlugins.reset();
    }

    /** Gives the sign-in's answer to UserManager.login, as the login screen does. */
    private void logsInAtTheServer(LoginResult result, int type) {
        ApiManager.init(app);
        // Cleared first so that the login starts from a signed-out state.
        UserTokenLoader.getInstance().setUserToken(null, false);
        UserManager account = ApiManager.getAccount();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The type tells login which credential the login info holds; these tests pass 0 for QQ, 1
        // for WeChat and 2 for Alipay.
        assertEquals(0, account.login(activity, new LoginingInfo(result.getLoginInfo(), type, false)).blockingFirst().getCode());
        assertTrue(account.isLoggedIn());
    }

    @Before
    public void setUp() throws Exception {
        // The services are singletons of the application; each test has a new one.
        for (Class<?> service : new Class<?>[]{QQLoginService.class, AliLoginService.class, WechatLoginServiceImpl.class}) {
            // Nulling each static instance field makes the next lookup build a fresh service. This
            // must happen before LoginSetup.setup, so that setup registers the new services.
            Field instance = service.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        LoginSetup.setup(app);
    }

    /** Presses a button of the stand-in's authorization screen. */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted to the main looper, such as delivering the dialog's result.
        ShadowLooper.idleMainLooper();
    }

    private LoginResult qqLogin(int button) {
        // login starts QQOpenSdkProcessActivity from the application, and the test builds that
        // activity from the very intent it started.
        LordaviaLoginManager.getInstance().login(LoginMode.Mode.QQ, listener);
        Intent start = shadowOf(app).getNextStartedActivity();
        Activity process = Robolectric.buildActivity(QQOpenSdkProcessActivity.class, start).setup().get();
        // The process activity starts AuthActivity for a result; the intent of that request opens
        // the authorization screen.
        Intent auth = shadowOf(process).getNextStartedActivityForResult().intent;
        Activity authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        press(button);
        // Hands AuthActivity's result code and intent back to the process activity, as the system
        // would when the screen closes.
        shadowOf(process).receiveResult(auth, shadowOf(authActivity).getResultCode(), shadowOf(authActivity).getResultIntent());
        assertTrue(process.isFinishing());
        // A cancel must also arrive through onSuccess as a LoginResult; an error code in its place
        // would fail this cast.
        return (LoginResult) answers.get(0);
    }

    @Test
    public void qqLoginAnswersAToken() {
        LoginResult result = qqLogin(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginResult.Result.SUCCESS, result.getResult());
        assertTrue(result.getLoginInfo().getQqAccessToken().startsWith("qq-"));
        // The QQ access token is the credential sent with type 0.
        logsInAtTheServer(result, 0);
    }

    @Test
    public void qqCancelReachesTheListener() {
        LoginResult result = qqLogin(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(LoginResult.Result.FAIL, result.getResult());
        assertEquals(LoginResult.CODE_LOGIN_CANCEL, result.getCode());
    }

    private LoginResult alipayLogin(int button) {
        // A view filter for the alipays scheme on an added component makes such links resolve to
        // an activity during the flow.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("alipays");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "Alipay");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(alipay);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(alipay, filter);

        LordaviaLoginManager.getInstance().login(LoginMode.Mode.ZHIFUBAO, listener);
        ActivityController<AliOpenSdkProcessActivity> process =
                Robolectric.buildActivity(AliOpenSdkProcessActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The process activity starts OpenAuthActivity as a plain activity, not for a result.
        Intent auth = shadowOf(process.get()).getNextStartedActivity();
        // Paused while the authorization screen is in front, as on a device.
        process.pause();
        Robolectric.buildActivity(OpenAuthActivity.class, auth).setup();
        press(button);
        // The answer is expected only after the process activity resumes. At that point it must
        // finish, having reported exactly once.
        process.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(process.get().isFinishing());
        assertEquals(1, answers.size());
        return (LoginResult) answers.get(0);
    }

    @Test
    public void alipayLoginAnswersAnAuthCode() {
        LoginResult result = alipayLogin(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginResult.Result.SUCCESS, result.getResult());
        assertTrue(result.getLoginInfo().getZfbAuthCode().startsWith("alipay-"));
        logsInAtTheServer(result, 2);
    }

    @Test
    public void alipayCancelReachesTheListener() {
        LoginResult result = alipayLogin(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(LoginResult.Result.FAIL, result.getResult());
        assertEquals(LoginResult.CODE_ALI_ONRESULT_FAIL, result.getCode());
    }

    @Test
    public void aModeWithoutAServiceIsNotSetUp() {
        // LoginSetup registers no HUAWEI service, so the manager reports CODE_NOT_INIT and shows
        // the not-initialised toast.
        LordaviaLoginManager.getInstance().login(LoginMode.Mode.HUAWEI, listener);
        assertEquals(List.of(LoginResult.CODE_NOT_INIT), answers);
        assertEquals(app.getString(com.lordavia.opensdk.core.R.string.not_init_login_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatWithoutTheAppSaysSo() {
        // Robolectric's package manager has no WeChat app installed, so the login ends at once
        // with the not-installed code.
        LordaviaLoginManager.getInstance().login(LoginMode.Mode.WECHAT, listener);
        assertEquals(List.of(LoginResult.CODE_WX_ERROR_NOT_INSTALL), answers);
        assertEquals(app.getString(com.lordavia.opensdk.core.R.string.no_wx), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatAnswerToWXEntryActivityReachesTheService() {
        LordaviaLoginManager.getInstance().login(LoginMode.Mode.WECHAT, listener);
        // The login call above already reported not-installed, and that entry is dropped here. The
        // service still keeps the listener, which receives the answer below.
        answers.clear();
        // WeChat answers with an SDK message (checksummed) to <applicationId>.wxapi.WXEntryActivity.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wechat-code";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(app, args);
        // Takes the intent that MMessageActV2.send started and adds the token extra before
        // WXEntryActivity is built from it.
        Intent answer = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();

        LoginResult result = (LoginResult) answers.get(0);
        assertEquals(LoginResult.Result.SUCCESS, result.getResult());
        assertEquals("wechat-code", result.getLoginInfo().getWeixinCode());
        // The WeChat code is the credential sent with type 1.
        logsInAtTheServer(result, 1);
    }
}
