/*
 * Obtains the user token from the server and keeps it in memory and in LocalStore under
 * KEY_USER_TOKEN. requestToken funnels into getNetTokenLocked, where tokenLock guards the
 * requesting flag and syncLock serializes callers. The first caller runs startTokenRequest, while
 * callers that arrive meanwhile wait on syncLock and then get an observable that reads the stored
 * token when subscribed. startTokenRequest exchanges the locally stored token through CommonApi,
 * saves or clears data according to the response, and retries through TokenRetryPolicy.
 */
package com.lordavia.commonapi;

import android.text.TextUtils;

import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonapi.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 获取用户的token
 */
public class UserTokenLoader {
    /**
     * Lazily created by the synchronized getInstance, so concurrent first calls share one object.
     */
    private static UserTokenLoader instance;
    /**
     * tokenLock is held only while testing and setting requesting; syncLock is held across the
     * whole request start, and waiting callers block on it.
     */
    private final Object syncLock = new Object();
    private final ReentrantLock tokenLock = new ReentrantLock();
    /**
     * 是否正在请求用户Token
     */
    private boolean requesting = false;
    /**
     * 内存中缓存的Token
     */
    private String userToken;

    /**
     * Holds the last observable handed out; it is overwritten by each startTokenRequest and by
     * each waiting caller.
     */
    private Observable<String> tokenObservable;

    private UserTokenLoader() {
    }

    public static synchronized UserTokenLoader getInstance() {
        if (instance == null) {
            instance = new UserTokenLoader();
        }

        return instance;
    }

    private Observable<String> getNetTokenLocked(boolean isSync) {
        Logger.debug("UserTokenLoader getNetTokenLocked this:" + this);

        tokenLock.lock();
        try {
            if (requesting == false) {//没有请求过，获取一次token
                requesting = true;
                Logger.debug("UserTokenLoader没有请求，发起一次新的Token请求 isSync:");

                // tokenLock is released inside syncLock so that later callers can read the flag,
                // see true and queue on syncLock instead of starting a second request.
                synchronized (syncLock) {
                    tokenLock.unlock();//解锁

                    Logger.debug("UserTokenLoader 开始请求：");
                    Observable<String> tokenObservable = startTokenRequest();
                    Logger.debug("UserTokenLoader 请求完成 isSync:");
                    // Cleared while syncLock is still held, so a caller arriving after this point
                    // starts a new request.
                    requesting = false;
                    return tokenObservable;
                }
            } else {
                tokenLock.unlock();

                Logger.debug("UserTokenLoader已经有请求，等待返回结果……");
                synchronized (syncLock) {
                    // Built only after the running start releases syncLock; the emitter reads
                    // getUserToken at subscribe time, so it yields whatever token is stored then.
                    tokenObservable = Observable.create(new ObservableOnSubscribe<String>() {
                        @Override
                        public void subscribe(ObservableEmitter<String> e) throws Exception {
                            Logger.debug("返回等待的结果：startTokenRequest return result onNext");
                            e.onNext(getUserToken());
                        }
                    });

                    Logger.debug("UserTokenLoader已经有请求，返回等待的结果");
                }

                return tokenObservable;
            }
        } catch (Exception e) {
            // The branches release tokenLock before the request starts. A failed start clears the
            // flag, so that a later call starts a request again.
            if (tokenLock.isHeldByCurrentThread()) {
                tokenLock.unlock();
            }
            requesting = false;
            throw e;
        }
    }

    private void saveUserToken(String token) {
        setUserToken(token, true);
    }

    /**
     * 开始请求用户Token的请求过程
     */
    private Observable<String> startTokenRequest() {
        // The stored token is sent to the server to be exchanged for a current one.
        String localToken = LocalStore.getInstance().get("KEY_USER_TOKEN");

        CommonApi.getApi().getService().transferUserToken(localToken)
                .map(
                        new Function<ResponseResult<String>, String>() {
                            @Override
                            public String apply(ResponseResult<String> response) throws Exception {
                                String resToken = response.getData();

                                // An empty token or response code 1111 counts as failure: the
                                // local user info is cleared and nothing is saved; otherwise the
                                // token goes to memory and LocalStore.
                                if (TextUtils.isEmpty(resToken) || response.getCode() == 1111) {
                                    Logger.debug("获取UserToken失败,清空用户本地信息");

                                    CommonApi.getUserManager().clearUserInfo();//清除用户的本地信息
                                } else {
                                    Logger.debug("存储UserToken");
                                    saveUserToken(resToken);
                                }

                                return resToken;
                            }
                        })
                .retryWhen(new TokenRetryPolicy(this))//访问服务器失败后的重试策略
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        Logger.debug("mUserTokenObservable onSubscribe");
                    }

                    @Override
                    public void onNext(@NonNull String value) {
                        Logger.debug("mUserTokenObservable onNext");
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Logger.error("mUserTokenObservable onError", e);
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("mUserTokenObservable onComplete");
                    }
                });

        // The returned observable does not carry the server response but reads getUserToken when
        // subscribed: an empty stored token yields an error, and any other value is emitted.
        tokenObservable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                Logger.debug("mUserTokenObservable startTokenRequest return result onNext");
                String token = getUserToken();

                if (TextUtils.isEmpty(token)) {
                    e.onError(new Exception("刷新user token 请求失败"));
                } else {
                    e.onNext(token);
                }
            }
        });

        Logger.debug("startTokenRequest return result thread：" + Thread.currentThread());
        return tokenObservable;
    }

    public String getUserToken() {
        // The memory copy wins when non-empty; a null or empty in-memory value falls back to
        // LocalStore.
        if (!TextUtils.isEmpty(userToken)) {
            return userToken;
        }

        return LocalStore.getInstance().get("KEY_USER_TOKEN");
    }

    /**
     * Public entry point: every token request goes through the locking in getNetTokenLocked.
     */
    public Observable<String> requestToken() {
        return getNetTokenLocked(true);
    }

    /**
     * With saveToLocal false only the memory copy changes, and LocalStore keeps its previous
     * value.
     */
    public void setUserToken(String userToken, boolean saveToLocal) {
        this.userToken = userToken;

        if (saveToLocal) {
            LocalStore.getInstance().put("KEY_USER_TOKEN", userToken);
        }
    }
}
