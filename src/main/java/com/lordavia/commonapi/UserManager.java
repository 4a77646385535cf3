/*
 * Keeps the signed-in user and wraps the account, repair-ticket and purchase requests. Most
 * requests start with fetchToken(true), which fails early with a token exception when the cached
 * app or user token is empty. They then flatMap to a CommonApiService call and pass through
 * RetryTransformer. Login and registration end in onLoginSuccess, which stores the user token,
 * caches the user in JsonCache under one fixed key and fetches fresh details in the background.
 * Changes to the current user are announced with UserEvents codes: 1 after a save, 2 after an
 * update, 3 after logout.
 */
package com.lordavia.commonapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.lordavia.analyze.AnalyticsDispatcher;
import com.lordavia.analyze.UserProfile;
import com.lordavia.commonapi.entiy.HuaweiPayOrderInfo;
import com.lordavia.commonapi.entiy.LoginingInfo;
import com.lordavia.commonapi.entiy.NewRepairResult;
import com.lordavia.commonapi.entiy.PayOrderResult;
import com.lordavia.commonapi.entiy.RepairDetail;
import com.lordavia.commonapi.entiy.RepairHistoryBean;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.entiy.UserAndVipTime;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonapi.util.UserEvents;
import com.lordavia.opensdk.core.advdatareprot.AdvDataReportProxy;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class UserManager {
    /**
     * Its getApi() supplies the requests used by the token-gated methods. Login and registration
     * call CommonApi.getApi() instead.
     */
    private final CommonApiService api;

    /**
     * Null means nobody is signed in. isLoggedIn, isVip, isNotVip, isSubscribed and both image path
     * builders branch on it.
     */
    @Nullable
    private User2 currentUser;

    public UserManager(CommonApiService apiService) {
        this.api = apiService;
        // Restores the user last written under the fixed key by saveUser or updateCurrentUser, so
        // a signed-in state survives a restart.
        currentUser = JsonCache.getObject(getUserInfoKey(), User2.class);
    }

    /**
     * 请求通过后刷新用户UserInfo
     */
    private void refreshUserInfo(final User2 user) {
        // Needs both cached tokens and subscribes by itself, so the caller gets no result. On code
        // 0 the fetched user replaces the cache through saveUser. On a nonzero code nothing is
        // saved. On any error the user passed in is saved again, so currentUser ends as either
        // server data or that fallback.
        fetchToken(true)
            .flatMap(new Function<String, Observable<ResponseResult<User2>>>() {
                @Override
                public Observable<ResponseResult<User2>> apply(String s) throws Exception {
                    return api.getApi().getUserInfo();
                }
            })
            .compose(UserManager.<User2>schedulerTransformer())
            .subscribe(new Observer<ResponseResult<User2>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    Logger.debug("refreshUserInfoForLogin getUser onSubscribe.");
                }

                @Override
                public void onNext(@NonNull ResponseResult<User2> result) {
                    if (result.getCode() == 0) {
                        final User2 data = result.getData();
                        saveUser(data);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Logger.error("refreshUserInfoForLogin getUser onError.", e);
                    // 请求错误以前的用户资料
                    saveUser(user);
                }

                @Override
                public void onComplete() {
                    Logger.debug("refreshUserInfoForLogin getUser onComplete.");
                }
            });
    }

    /**
     * Builds a new RetryTransformer per call; the type parameter only fixes the element type.
     */
    protected static <T> ObservableTransformer<ResponseResult<T>, ResponseResult<T>> schedulerTransformer() {
        return new RetryTransformer<ResponseResult<T>>();
    }

    /**
     * 获取缓存的AppToken，needUserToken为true时同时检查缓存的UserToken
     *
     * @return Observable.String(token)
     */
    protected static Observable<String> fetchToken(final boolean needUserToken) {
        // defer reads the tokens at subscribe time, not when fetchToken is called, so each
        // subscription sees the tokens stored at that moment.
        return Observable.defer(new Callable<ObservableSource<String>>() {
            @Override
            public ObservableSource<String> call() throws Exception {
                final String token = AppTokenLoader.getInstance().getAppToken();
                if (TextUtils.isEmpty(token)) {
                    // Thrown inside defer's callable, so it reaches subscribers as onError instead
                    // of escaping fetchToken.
                    throw new ResponseResult.InvalidAppTokenException();
                }
                if (needUserToken) {
                    String userToken = UserTokenLoader.getInstance().getUserToken();
                    if (TextUtils.isEmpty(userToken)) {
                        throw new ResponseResult.UserTokenException();
                    } else {
                        Logger.debug("获取到缓存userToken");
                    }
                }
                Logger.debug("获取到缓存Token");
                // The app token is emitted, but every flatMap in this class ignores it.
                return Observable.just(token);
            }
        });
    }

    /**
     * 根据登录方式获取登录类型
     *
     * @return 登录类型
     */
    private UserProfile getLoginType(User2 user) {
        // login_way codes map as follows: 0, 1 and 2 to the three open-platform profiles, -1 to
        // phone, 3 to email. Any other code, such as 4, and a null user give UNDEFINED.
        UserProfile type = UserProfile.UNDEFINED;
        if (user != null) {
            if (user.getLogin_way() == 0) {
                type = UserProfile.OPEN_QQ;
            } else if (user.getLogin_way() == 1) {
                type = UserProfile.OPEN_WEIXIN;
            } else if (user.getLogin_way() == 2) {
                type = UserProfile.OPEN_ALIPAY;
            } else if (user.getLogin_way() == -1) {
                type = UserProfile.PHONE_NO;
            } else if (user.getLogin_way() == 3) {
                type = UserProfile.EMAIL;
            }
        }
        return type;
    }

    /**
     * 处理登录返回的结果
     */
    private ResponseResult handleLoginResult(Activity activity, LoginingInfo info, ResponseResult result)
        throws Exception {
        // Only code 0 signs the user in. The result is passed on unchanged either way, and the
        // cast expects a UserAndVipTime payload.
        if (result.getCode() == 0) {
            onLoginSuccess(activity, ((UserAndVipTime) result.getData()).getUser(), info.getType());
        }
        return result;
    }

    /**
     * 手机登录
     * QQ登录
     * 微信登录
     * 支付宝登录
     * 邮箱登录
     * 华为登录
     */
    public Observable<ResponseResult<UserAndVipTime>> login(final Activity activity, final LoginingInfo info) {
        // A raw type lets the six differently typed API observables share one variable.
        Observable loginResultObservable = null;
        // Types -1 to 4 pick the request. Any other type leaves the variable null, and the map
        // call below then throws NullPointerException before anything is returned.
        switch (info.getType()) {
            case -1:
                loginResultObservable = CommonApi.getApi().loginByPhone(info.getPhoneOrEmail(), info.getPwd());
                break;
            case 0:
                loginResultObservable = CommonApi.getApi().loginByQq(info.getThreeLoginInfo().getQqAccessToken());
                break;
            case 1:
                loginResultObservable = CommonApi.getApi().loginByWechat(info.getThreeLoginInfo().getWeixinCode());
                break;
            case 2:
                loginResultObservable = CommonApi.getApi().loginByAlipay(info.getThreeLoginInfo().getZfbAuthCode());
                break;
            case 3:
                loginResultObservable = CommonApi.getApi().loginByEmail(info.getPhoneOrEmail(), info.getPwd());
                break;
            case 4:
                loginResultObservable = CommonApi.getApi()
                    .loginByHuawei(
                        info.getThreeLoginInfo().getHuaweiIdToken(),
                        info.getThreeLoginInfo().getHuaweiOpenId(),
                        info.isHuaweiInternational()
                    );
                break;
        }
        // login is not wrapped in fetchToken or RetryTransformer. Token exceptions are not turned
        // into a reload here, and sign-in happens inside map when the caller subscribes.
        return loginResultObservable.map(
            (Function<ResponseResult, ResponseResult>) responseResult -> {
                return handleLoginResult(activity, info, responseResult);
            }
        );
    }

    /**
     * 登录成功后保存用户并刷新用户信息
     */
    protected void onLoginSuccess(Activity activity, final User2 user, int loginType) {
        // The old user is cleared before the new token is stored. saveUser then caches the user
        // from the login response, and refreshUserInfo replaces it with full server data when that
        // arrives.
        clearCurrentUser();
        Logger.debug("loginSuccess user:" + user);
        UserTokenLoader.getInstance().setUserToken(user.getUser_token(), true);
        currentUser = user;
        saveUser(user);
        refreshUserInfo(user);
    }

    public boolean checkFeature(Context context) {
        throw new NullPointerException();
    }

    public String getPlatform() {
        throw new NullPointerException();
    }

    public void logout() {
        // Does nothing when nobody is signed in.
        if (getUser() == null) return;
        // The sign-off is reported while the user is still known. Then the cached head image file
        // is deleted, the user token is emptied, the user is cleared and event 3 is posted.
        AnalyticsDispatcher.getInstance().onProfileSignOff(getLoginType(getUser()));
        // 清除头像文件
        if (getUser() != null && !TextUtils.isEmpty(getUser().getHead_portrait())) {
            JsonCache.delete(new File(getUser().getHead_portrait()));
        }
        UserTokenLoader.getInstance().setUserToken("", true);
        // 清除当前用户信息
        clearCurrentUser();
        UserEvents.post(3);
    }

    public Observable<ResponseResult<NewRepairResult>> createRepair(
        final int issueType,
        final String content,
        final List<String> images,
        final String contact,
        final String orderInfo) {

        // Images are sent as one JSON array string. Unlike addRepairRecord, a null list here is
        // sent as "null" instead of "[]".
        String imagesText = new Gson().toJson(images);
        // imagesText is built once when createRepair is called, so every subscription sends the
        // same array.
        return fetchToken(true)
            .flatMap(new Function<String, ObservableSource<ResponseResult<NewRepairResult>>>() {
                @Override
                public ObservableSource<ResponseResult<NewRepairResult>> apply(@NonNull String s) throws Exception {
                    return api.getApi().createRepair(issueType, content, "huawei", imagesText, contact, orderInfo);
                }
            })
            .compose(UserManager.<NewRepairResult>schedulerTransformer());
    }

    /**
     * Needs a non-null user, since its id, login way and first-login flag are read. Each call
     * reports a sign-in to analytics, replaces currentUser, writes the cache and posts event 1. A
     * user on first login also starts the ad data report.
     */
    public void saveUser(User2 user) {
        Logger.debug("onLoginSuccessResult user:" + user);
        AnalyticsDispatcher.getInstance().onProfileSignIn(getLoginType(user), String.valueOf(user.getId()));
        currentUser = user;
        JsonCache.putObject(user, getUserInfoKey());
        UserEvents.post(1);
        if (user.isFirst_login()) {
            AdvDataReportProxy.getInstance().start();
        }
    }

    public Observable<ResponseResult<User2>> refreshUser() {
        // Like fetchUserInfo, but a code-0 result is applied to the current user inside map,
        // before the transformer.
        return fetchToken(true)
            .flatMap(new Function<String, Observable<ResponseResult<User2>>>() {
                @Override
                public Observable<ResponseResult<User2>> apply(String s) throws Exception {
                    return api.getApi().getUserInfo();
                }
            })
            .map(new Function<ResponseResult<User2>, ResponseResult<User2>>() {
                @Override
                public ResponseResult<User2> apply(@NonNull ResponseResult<User2> result) throws Exception {
                    if (result.getCode() == 0) {
                        final User2 data = result.getData();
                        // Goes through CommonApi.getUserManager(), not this instance, so it acts
                        // on the manager passed to setManagers. updateCurrentUser then ignores the
                        // data when nobody is signed in.
                        CommonApi.getUserManager().updateCurrentUser(data);
                    }
                    return result;
                }
            })
            .compose(UserManager.<User2>schedulerTransformer());
    }

    /**
     * 通过验证码注册账号并登录
     */
    public Observable<ResponseResult<User2>> registerByEmail(
        final Activity activity,
        final String account,
        final String password,
        String code,
        String codeToken,
        final int type) {
        // Type 3 registers by email and every other type by phone. The unused observable is built
        // but never subscribed. No transformer is applied, so there is no token retry, scheduler
        // or timeout.
        final Observable<ResponseResult<User2>> observable =
            CommonApi.getApi().registerByPhone(account, password, code, codeToken);
        return (type == 3 ? CommonApi.getApi().registerByEmail(account, password, code, codeToken) : observable)
            .map(new Function<ResponseResult<User2>, ResponseResult<User2>>() {
                @Override
                public ResponseResult<User2> apply(@NonNull ResponseResult<User2> userResult) throws Exception {
                    // A successful registration signs the new account in as login does: token
                    // stored, user cached, then refreshed.
                    if (userResult.getCode() == 0) {
                        final User2 data = userResult.getData();
                        onLoginSuccess(activity, data, type);
                    }
                    return userResult;
                }
            });
    }

    public Observable<ResponseResult<RepairDetail>> addRepairRecord(
        final String repairId,
        final String detail,
        List<String> images) {

        // images is reassigned here, so the inner class cannot capture it; only the final JSON
        // string is captured.
        if (images == null) {
            images = new ArrayList<>();
        }
        String imagesText = new Gson().toJson(images);
        return fetchToken(true)
            .flatMap(new Function<String, ObservableSource<ResponseResult<RepairDetail>>>() {
                @Override
                public ObservableSource<ResponseResult<RepairDetail>> apply(@NonNull String s) throws Exception {
                    return api.getApi().replyRepair(repairId, detail, "huawei", imagesText);
                }
            })
            .compose(UserManager.<RepairDetail>schedulerTransformer());
    }

    public Observable<ResponseResult<String>> finishRepair(final String repairId) {
        return UserManager.fetchToken(true)
            .flatMap(
                new Function<String, Observable<ResponseResult<String>>>() {
                    @Override
                    public Observable<ResponseResult<String>> apply(String s) throws Exception {
                        return api.getApi().finishRepair(repairId);
                    }
                }
            )
            .compose(UserManager.<String>schedulerTransformer());
    }

    public Observable<ResponseResult<User2>> bindPhone(
        final String phone,
        final String code,
        final String codeToken) {
        return UserManager.fetchToken(true)
            .flatMap(new Function<String, ObservableSource<ResponseResult<User2>>>() {
                @Override
                public ObservableSource<ResponseResult<User2>> apply(@NonNull String s) throws Exception {
                    return api.getApi().setPhone(phone, code, codeToken);
                }
            })
            .compose(UserManager.this.<User2>schedulerTransformer())
            .map(new Function<ResponseResult<User2>, ResponseResult<User2>>() {
                @Override
                public ResponseResult<User2> apply(@NonNull ResponseResult<User2> result) throws Exception {
                    if (result.getCode() == 0) {
                        saveUser(currentUser);
                        refreshUserInfo(currentUser);
                    }
                    return result;
                }
            });
    }

    /**
     * 提交用户资料
     */
    public Observable<ResponseResult<User2>> updateUserInfo(
        final String image,
        final String imageType,
        final String name,
        final String email,
        final int sex,
        final String birthday) {
        // Only sends the request; currentUser and the cache stay as they were. updateCurrentUser
        // or refreshUser apply new data.
        return UserManager.fetchToken(true)
            .flatMap(new Function<String, Observable<ResponseResult<User2>>>() {
                @Override
                public Observable<ResponseResult<User2>> apply(String s) throws Exception {
                    return api.getApi().updateUserInfo(image, imageType, name, email, sex, birthday);
                }
            })
            .compose(UserManager.<User2>schedulerTransformer());
    }

    public void updateCurrentUser(User2 dataUser) {
        // Ignored for null data and when nobody is signed in, so it never signs anyone in. If the
        // server's e_image is non-empty and equal to the current one, the local head_portrait path
        // is carried over and the file kept. Otherwise the old file is deleted and the new user
        // keeps the server's head_portrait value.
        if (dataUser == null) return;
        if (currentUser != null) {
            // 头像未变化时保留本地头像路径
            if (!TextUtils.isEmpty(dataUser.getE_image()) &&
                dataUser.getE_image().equals(currentUser.getE_image())) {
                dataUser.setHead_portrait(currentUser.getHead_portrait());
            } else {
                // 清理之前的头像
                try {
                    if (!TextUtils.isEmpty(currentUser.getHead_portrait())) {
                        JsonCache.delete(new File(currentUser.getHead_portrait()));
                    }
                } catch (Exception e) {
                    Logger.warn("updateCurrentUser error.", e);
                }
            }
            // 清理缓存环境
            clearCurrentUser();
            // 用户信息保持本地
            JsonCache.putObject(dataUser, getUserInfoKey());
            currentUser = dataUser;
            // 通知用户信息变更
            UserEvents.post(2);
        }
    }

    /**
     * 创建订单
     */
    public Observable<ResponseResult<PayOrderResult>> verifyPurchase(
        final String goodId,
        final String goodDesc,
        final int goodPrice) {

        // Purchase and subscription checks differ only in the endpoint. Neither changes
        // currentUser, so isVip keeps the old value until the user is refreshed or saved again.
        return fetchToken(true)
            .flatMap(new Function<String, ObservableSource<ResponseResult<PayOrderResult>>>() {
                @Override
                public ObservableSource<ResponseResult<PayOrderResult>> apply(String s)
                    throws Exception {
                    return api.getApi().verifyHuaweiPurchase(goodId, goodDesc, goodPrice);
                }
            })
            .compose(UserManager.this.<PayOrderResult>schedulerTransformer());
    }

    public Observable<ResponseResult<PayOrderResult>> verifySubscription(
        final String goodId,
        final String goodDesc,
        final int goodPrice) {
        return fetchToken(true)
            .flatMap(new Function<String, ObservableSource<ResponseResult<PayOrderResult>>>() {
                @Override
                public ObservableSource<ResponseResult<PayOrderResult>> apply(@NonNull String s) throws Exception {
                    return api.getApi().verifyHuaweiSubscription(goodId, goodDesc, goodPrice);
                }
            })
            .compose(UserManager.this.<PayOrderResult>schedulerTransformer());
    }

    public Observable<ResponseResult<String>> unsignAlipaySubscription() {
        return UserManager.fetchToken(true)
            .flatMap(
                new Function<String, Observable<ResponseResult<String>>>() {
                    @Override
                    public Observable<ResponseResult<String>> apply(@NonNull String s) throws Exception {
                        return api.getApi().unsignAlipaySubscription();
                    }
                }
            )
            .compose(UserManager.this.<String>schedulerTransformer());
    }

    /**
     * Leaves the user token in place. logout and clearUserInfo drop both the user and
     * the token.
     */
    public void clearCurrentUser() {
        Logger.debug("cleanCurrentUser");
        currentUser = null;
        // Writing null overwrites the saved user, so a later start does not restore it.
        JsonCache.putObject(null, getUserInfoKey());
    }

    /**
     * Like clearCurrentUser but also empties the user token. Unlike logout, it posts no event,
     * reports no sign-off and keeps the head image file.
     */
    public void clearUserInfo() {
        Logger.debug("cleanCurrentUser");
        UserTokenLoader.getInstance().setUserToken("", true);
        // 清除cache中的信息
        JsonCache.putObject(null, getUserInfoKey());
        currentUser = null;
    }

    /**
     * 销毁账户
     */
    public Observable<ResponseResult<String>> writeOff() {
        // Only sends the request; the local user and tokens remain until logout or clearUserInfo.
        return fetchToken(true)
            .flatMap(
                new Function<String, Observable<ResponseResult<String>>>() {
                    @Override
                    public Observable<ResponseResult<String>> apply(String s) throws Exception {
                        return api.getApi().destroy();
                    }
                }
            )
            .compose(UserManager.this.<String>schedulerTransformer());
    }

    public void release() {

    }

    public Observable<ResponseResult<String>> sendBindEmail(final String email) {
        return UserManager.fetchToken(true)
            .flatMap(
                new Function<String, ObservableSource<ResponseResult<String>>>() {
                    @Override
                    public ObservableSource<ResponseResult<String>> apply(String s) throws Exception {
                        return api.getApi().setEmail(email);
                    }
                }
            )
            .compose(UserManager.this.<String>schedulerTransformer());
    }

    @Nullable
    public User2 getUser() {
        return currentUser;
    }

    /**
     * 用户反馈图片路径
     */
    @Nullable
    public String createRemoteFileName(final String ext) {
        // Example: user id 42 and ext ".jpg" give image_assets/feedback/42/<uuid>_<millis>.jpg.
        // ext must bring its own dot, since none is added.
        if (getUser() == null) {
            return null;
        }
        final String filename = UUID.randomUUID() + "_" + System.currentTimeMillis();
        return "image_assets/feedback/" + getUser().getId() + "/" + filename + ext;
    }

    /**
     * 填写个人资料用户上传头像
     */
    @Nullable
    public String createHeadImageKey() {
        // Unlike feedback names, there is no timestamp and the extension is fixed, e.g.
        // image_assets/user_info/42/<uuid>.jpeg.
        if (getUser() == null) {
            return null;
        }
        String path = "image_assets/user_info/" + getUser().getId() + "/";
        final String filename = UUID.randomUUID() + ".jpeg";
        return path + filename;
    }

    public Observable<ResponseResult<HuaweiPayOrderInfo>> requestPayOrder(
        final String productId,
        final int count) {
        // productId and count go to the server as given; no check on zero or negative counts
        // happens here.
        return fetchToken(true)
            .flatMap(
                new Function<String, ObservableSource<ResponseResult<HuaweiPayOrderInfo>>>() {
                    @Override
                    public ObservableSource<ResponseResult<HuaweiPayOrderInfo>> apply(@NonNull String s)
                        throws Exception {
                        return api.getApi().createHuaweiOrder(productId, count);
                    }
                }
            )
            .compose(UserManager.this.<HuaweiPayOrderInfo>schedulerTransformer());
    }

    public Observable<ResponseResult<RepairDetail>> getRepairDetail(final String repairId) {
        return fetchToken(true).flatMap(new Function<String, ObservableSource<ResponseResult<RepairDetail>>>() {
            @Override
            public ObservableSource<ResponseResult<RepairDetail>> apply(@NonNull String s) throws Exception {
                return api.getApi().getRepairDetail(repairId);
            }
        })
            .compose(UserManager.this.<RepairDetail>schedulerTransformer());
    }

    public Observable<ResponseResult<List<RepairHistoryBean>>> getRepairs() {
        return fetchToken(true)
            .flatMap(new Function<String, ObservableSource<ResponseResult<List<RepairHistoryBean>>>>() {
                @Override
                public ObservableSource<ResponseResult<List<RepairHistoryBean>>> apply(@NonNull String s)
                    throws Exception {
                    return api.getApi().getRepairHistory();
                }
            })
            .compose(UserManager.this.<List<RepairHistoryBean>>schedulerTransformer());
    }

    /**
     * Same request as refreshUser, but currentUser and the cache are left untouched.
     */
    public Observable<ResponseResult<User2>> fetchUserInfo() {
        return UserManager.fetchToken(true)
            .flatMap(new Function<String, Observable<ResponseResult<User2>>>() {
                @Override
                public Observable<ResponseResult<User2>> apply(String s) throws Exception {
                    return api.getApi().getUserInfo();
                }
            })
            .compose(UserManager.this.<User2>schedulerTransformer());
    }

    public boolean isSubscribed() {
        if (currentUser == null) return false;
        // subscribe_status is read as bits: value 1 must be set and value 2 clear, with VIP true.
        // Example: status 1 gives true, 3 gives false, and 0 gives false.
        boolean isVip = currentUser.isVip();
        boolean isAdActive = (currentUser.getSubscribe_status() & 1) != 0;
        boolean isAutoRenew = (currentUser.getSubscribe_status() & 2) != 0;
        return isVip && isAdActive && !isAutoRenew;
    }

    public boolean isLoggedIn() {
        return currentUser != null;
    }

    /**
     * True when signed in; otherwise opens the login screen and returns false.
     */
    public boolean checkLogin(Activity activity) {
        if (isLoggedIn()) return true;
        login(activity);
        return false;
    }

    /**
     * Opens the login screen of commonui.
     */
    public void login(Activity activity) {
        // The screen is named by a string, so a missing or renamed class shows up only at run
        // time, when startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent().setClassName(activity, "com.lordavia.commonui.account.act.LoginActivity"));
    }

    public void startLogin(Activity activity) {
        login(activity);
    }

    /**
     * Ends a login after its optional phone-binding step: screens showing the user refresh.
     */
    public void notifyLoginFinished() {
        UserEvents.post(1);
    }

    /**
     * Leaving email binding: the user is fetched again, since the email may have been confirmed.
     */
    public void exitBindEmail() {
        // The emitted result is dropped because refreshUser's own map already applied it; errors
        // are only logged.
        if (isLoggedIn()) refreshUser().subscribe(r -> { }, e -> Logger.warn("exitBindEmail refresh error.", e));
    }

    public boolean isAdFree() {
        // Same as VIP status; subscribe_status is not consulted.
        return isVip();
    }

    public boolean isNotVip() {
        if (currentUser != null) {
            return !currentUser.isVip();
        }
        // No user counts as not VIP, so isNotVip is always the negation of isVip.
        return true;
    }

    public boolean isVip() {
        return currentUser != null ? currentUser.isVip() : false;
    }

    private String getUserInfoKey() {
        // One fixed key, so only one user is cached at a time and each write replaces the last.
        return "KEY_USES_INFO";
    }
}
