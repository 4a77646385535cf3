/*
 * Wraps the CommonApiService endpoints as RxJava Observables for account, login, product and token
 * requests. Each public method first subscribes to fetchAppToken and then flatMaps into one
 * endpoint call; the emitted token string is never used by those lambdas. The endpoint is only
 * called once fetchAppToken has emitted. Most results are composed with defaultTransformer.
 * getBaiduToken instead uses retryTransformer, which refreshes the token once on
 * InvalidAppTokenException, and getToutiaoAccess uses no transformer. Registration and the phone,
 * email and Huawei logins also send a device id built by getAppUuid and kept in LocalStore.
 */
package com.lordavia.commonapi;

import android.text.TextUtils;

import com.lordavia.commonapi.entiy.BaiduToken;
import com.lordavia.commonapi.entiy.QuestionBean;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.ToutiaoAccessResult;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.entiy.UserAndVipTime;
import com.lordavia.commonapi.entiy.VipProducts;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonapi.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;

import java.util.List;
import java.util.UUID;

public class LordaviaApi {
    /**
     * Read through getApi() on every request rather than cached, so each call uses whatever
     * endpoints object the service currently returns.
     */
    private final CommonApiService repository;

    public LordaviaApi(CommonApiService repository) {
        this.repository = repository;
    }

    /**
     * Every public request starts with this, so the endpoint call waits for it to emit. The false
     * argument is passed unchanged to UserManager.fetchToken.
     */
    protected static Observable<String> fetchAppToken() {
        return UserManager.fetchToken(false);
    }

    /**
     * Returns "" whenever SSO is enabled in the config. Otherwise it returns a persisted random
     * id: a 36-character UUID with its four dashes removed, leaving 32 characters. The id is
     * generated on first use and read back from LocalStore afterwards.
     */
    private static String getAppUuid() {
        //打开single-sign-on时，不需要发送UUID
        if (CommonApi.getInstance().getConfig().isSSO()) {
            return "";
        }

        LocalStore localStore = LocalStore.getInstance();
        String key = "KEY_LORDAVIA_APP_UUID";
        String uid = localStore.get(key);
        // TextUtils.isEmpty treats both a missing (null) and an empty stored value as absent, so
        // either one causes a new id to be generated and saved.
        if (TextUtils.isEmpty(uid)) {
            uid = UUID.randomUUID().toString().replaceAll("-", "");
            localStore.put(key, uid);
        }
        return uid;
    }

    //app token失效时刷新token并重试一次
    private static ObservableSource applyRetry(Observable observable) {
        // The counter lives in the anonymous function created by this call, so it limits retries
        // for the Observable built from this one applyRetry call only. Each item emitted by the
        // returned source resubscribes upstream, and an error emitted there ends the stream.
        return observable.retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
            // A value of 0 means no retry has happened yet. After the first token error it is 1,
            // so any second error ends the stream.
            private int retryCount = 0;

            @Override
            public ObservableSource<?> apply(Observable<Throwable> tObservable) throws Exception {
                return tObservable.flatMap((Function<Throwable, ObservableSource<?>>) throwable -> {
                    Logger.log("发生错误=", throwable);
                    // Trace: the first InvalidAppTokenException sets the count to 1 and retries
                    // once the new token emits. A second failure of any kind then becomes
                    // "重试次数达到最大". A different error on the first attempt is passed through as is,
                    // without any retry.
                    if (retryCount > 0) {
                        return Observable.error(new Throwable("重试次数达到最大"));
                    } else if (throwable instanceof ResponseResult.InvalidAppTokenException) {
                        retryCount++;
                        // Every item emitted by getToken() triggers one resubscription of
                        // upstream. Because the transformer is applied after flatMap, that
                        // resubscription re-runs both fetchAppToken and the endpoint call.
                        return AppTokenLoader.getInstance().getToken();
                    } else {
                        return Observable.error(throwable);
                    }
                });
            }
        });
    }

    /**
     * Builds a new RetryTransformer on each call. The explicit type witness at each call site
     * fixes T, and it must match the element type of the Observable it is composed onto.
     */
    protected static <T> ObservableTransformer<T, T> defaultTransformer() {
        //注意使用此transformer的最终的Observable的返回值类型
        return new RetryTransformer<T>();
    }

    /**
     * applyRetry returns a raw ObservableSource, so this lambda compiles only through unchecked
     * raw types. The type argument the caller gives (BaiduToken in getBaiduToken) must therefore
     * match the real upstream element type.
     */
    private static <T> ObservableTransformer<T, T> retryTransformer() {
        //注意使用此transformer的最终的Observable的返回值类型
        return observable -> {
                    return applyRetry(observable);
                }
                ;
    }

    /**
     * Shows the pattern used by most methods below: fetch the app token, then call the endpoint,
     * ignoring the token value. compose comes last, so the transformer wraps the whole chain,
     * token fetch included.
     */
    public Observable<ResponseResult<String>> activateUser() {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<String>>>() {
            @Override
            public ObservableSource<ResponseResult<String>> apply(String appToken) throws Exception {
                return getService().activateUser();
            }
        }).compose(LordaviaApi.<ResponseResult<String>>defaultTransformer());
    }

    public Observable<ResponseResult<String>> sendResetEmail(final String email) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<String>>>() {
            @Override
            public ObservableSource<ResponseResult<String>> apply(String appToken) throws Exception {
                return getService().sendResetEmail(email);
            }
        }).compose(LordaviaApi.<ResponseResult<String>>defaultTransformer());
    }

    /**
     * type is passed straight to getCaptcha; its allowed values are not checked here.
     */
    public Observable<ResponseResult<String>> sendCode(final String phone, final int type) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<String>>>() {
            @Override
            public ObservableSource<ResponseResult<String>> apply(String appToken) throws Exception {
                return getService().getCaptcha(phone, type);
            }
        }).compose(LordaviaApi.<ResponseResult<String>>defaultTransformer());
    }

    /**
     * getAppUuid runs inside apply, so it is evaluated at request time on each subscription. On
     * the very first use it also writes the new id to LocalStore.
     */
    public Observable<ResponseResult<User2>> registerByEmail(final String email, final String password, final String code, final String codeToken) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<User2>>>() {
            @Override
            public ObservableSource<ResponseResult<User2>> apply(String appToken) throws Exception {
                return getService().registerByEmail(getAppUuid(),email, password, code, codeToken);
            }
        }).compose(LordaviaApi.<ResponseResult<User2>>defaultTransformer());
    }

    public Observable<ResponseResult<String>> sendEmailCode(final String email, final String language) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<String>>>() {
            @Override
            public ObservableSource<ResponseResult<String>> apply(String appToken) throws Exception {
                return getService().sendValidationEmail(email, language);
            }
        }).compose(LordaviaApi.<ResponseResult<String>>defaultTransformer());
    }

    public Observable<ResponseResult<User2>> resetPassword(final String account, final String code, final String codeToken, final String newPassword) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<User2>>>() {
            @Override
            public ObservableSource<ResponseResult<User2>> apply(String appToken) throws Exception {
                return getService().resetPassword(account, code, codeToken, newPassword);
            }
        }).compose(LordaviaApi.<ResponseResult<User2>>defaultTransformer());
    }

    public Observable<ResponseResult<UserAndVipTime>> loginByEmail(final String email, final String password) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<UserAndVipTime>>>() {
            @Override
            public ObservableSource<ResponseResult<UserAndVipTime>> apply(String appToken) throws Exception {
                return getService().loginByEmail(getAppUuid(), email, password);
            }
        }).compose(LordaviaApi.<ResponseResult<UserAndVipTime>>defaultTransformer());
    }

    /**
     * Calls repository.getApi() again each time instead of reusing an earlier endpoints object.
     */
    public CommonApiService.Endpoints getService() {
        return repository.getApi();
    }

    /**
     * Calls getHuaweiAssetsToken and unwraps its data field. If getData returns null, RxJava 2's
     * map fails with a NullPointerException, which reaches the retry handler as a non-token error
     * and is passed through.
     */
    public Observable<BaiduToken> getBaiduToken() {
        return fetchAppToken()
                .flatMap(new Function<String, ObservableSource<ResponseResult<BaiduToken>>>() {
                    @Override
                    public ObservableSource<ResponseResult<BaiduToken>> apply(String appToken) throws Exception {
                        return repository.getApi().getHuaweiAssetsToken();
                    }
                })
                .map(new Function<ResponseResult<BaiduToken>, BaiduToken>() {
                    @Override
                    public BaiduToken apply(ResponseResult<BaiduToken> responseResult) throws Exception {
                        return responseResult.getData();
                    }
                })
                .compose(LordaviaApi.<BaiduToken>retryTransformer());
    }

	public Observable<ResponseResult<UserAndVipTime>> loginByPhone(final String phone, final String password) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<UserAndVipTime>>>() {
            @Override
            public ObservableSource<ResponseResult<UserAndVipTime>> apply(String appToken) throws Exception {
                return getService().loginByPhone(getAppUuid(), phone, password);
            }
        }).compose(LordaviaApi.<ResponseResult<UserAndVipTime>>defaultTransformer());
    }

    /**
     * Reaches the endpoint through repository.getApi() directly, which is the same object
     * getService would return.
     */
    public Observable<ResponseResult<List<QuestionBean>>> getQuestions(final int size) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<List<QuestionBean>>>>() {
            @Override
            public ObservableSource<ResponseResult<List<QuestionBean>>> apply(String appToken) throws Exception {
                return repository.getApi().getQuestions(size);
            }
        }).compose(LordaviaApi.<ResponseResult<List<QuestionBean>>>defaultTransformer());
    }

    /**
     * Sends the value stored under KEY_APP_TOKEN in LocalStore instead of the emitted appToken. No
     * transformer is applied, so every error, including an invalid token, goes straight to the
     * subscriber.
     */
    public Observable<ResponseResult<ToutiaoAccessResult>> getToutiaoAccess() {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<ToutiaoAccessResult>>>() {
            @Override
            public ObservableSource<ResponseResult<ToutiaoAccessResult>> apply(String appToken) throws Exception {
                String access = LocalStore.getInstance().get("KEY_APP_TOKEN");
                return getService().getToutiaoAccessToken(access);
            }
        });
    }

    /**
     * isInternational is an int that is forwarded unchanged, and discountCommodityId is forwarded
     * as given, null included.
     */
    public Observable<ResponseResult<VipProducts>> getVipProducts(final int isInternational, final String discountCommodityId) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<VipProducts>>>() {
            @Override
            public ObservableSource<ResponseResult<VipProducts>> apply(String appToken) throws Exception {
                return getService().getVipProducts(isInternational, discountCommodityId);
            }
        }).compose(LordaviaApi.<ResponseResult<VipProducts>>defaultTransformer());
    }

    /**
     * Unlike the phone, email and Huawei logins, the QQ, WeChat and Alipay logins send no app
     * UUID, only the third-party credential.
     */
    public Observable<ResponseResult<UserAndVipTime>> loginByQq(final String accessToken) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<UserAndVipTime>>>() {
            @Override
            public ObservableSource<ResponseResult<UserAndVipTime>> apply(String appToken) throws Exception {
                return getService().loginByQq(accessToken);
            }
        }).compose(LordaviaApi.<ResponseResult<UserAndVipTime>>defaultTransformer());
    }

    public Observable<ResponseResult<UserAndVipTime>> loginByWechat(final String code) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<UserAndVipTime>>>() {
            @Override
            public ObservableSource<ResponseResult<UserAndVipTime>> apply(String appToken) throws Exception {
                return getService().loginByWechat(code);
            }
        }).compose(LordaviaApi.<ResponseResult<UserAndVipTime>>defaultTransformer());
    }

    public Observable<ResponseResult<UserAndVipTime>> loginByHuawei(final String idToken, final String openId, final boolean international) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<UserAndVipTime>>>() {
            @Override
            public ObservableSource<ResponseResult<UserAndVipTime>> apply(String appToken) throws Exception {
                // Maps the boolean to the integer the endpoint expects: true becomes 1 and false
                // becomes 0. The third argument is always "" and the last is always 0.
                int isInternational = international ? 1 : 0;
                return getService().loginByHuawei(getAppUuid(), idToken, "", openId, isInternational, 0);
            }
        }).compose(LordaviaApi.<ResponseResult<UserAndVipTime>>defaultTransformer());
    }

    public Observable<ResponseResult<UserAndVipTime>> loginByAlipay(final String authCode) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<UserAndVipTime>>>() {
            @Override
            public ObservableSource<ResponseResult<UserAndVipTime>> apply(String appToken) throws Exception {
                return getService().loginByAlipay(authCode);
            }
        }).compose(LordaviaApi.<ResponseResult<UserAndVipTime>>defaultTransformer());
    }

    /**
     * Mirrors registerByEmail: the app UUID is resolved when the request is sent, followed by the
     * phone, password, code and code token.
     */
    public Observable<ResponseResult<User2>> registerByPhone(final String phone, final String password, final String code, final String codeToken) {
        return fetchAppToken().flatMap(new Function<String, ObservableSource<ResponseResult<User2>>>() {
            @Override
            public ObservableSource<ResponseResult<User2>> apply(String appToken) throws Exception {
                return getService().registerByPhone(getAppUuid(), phone, password, code, codeToken);
            }
        }).compose(LordaviaApi.<ResponseResult<User2>>defaultTransformer());
    }

}
