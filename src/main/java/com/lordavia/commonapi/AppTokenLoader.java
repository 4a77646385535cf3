/*
 * Hands out Observables that yield the app token kept in LocalStore, and starts a network fetch
 * that stores a new token there. getToken sends every call through getNetTokenLocked. The first
 * caller that finds no request running sets requesting, fires the fetch in startTokenRequest and
 * gets an Observable that errors when the stored token is empty. Callers that find a request
 * running wait on syncLock and get an Observable that emits whatever is stored. Both Observables
 * read the store only when subscribed, not when built.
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

public class AppTokenLoader {
    /**
     * Created on the first getInstance call and kept from then on, so every caller shares the
     * state below.
     */
    private static AppTokenLoader instance;
    /**
     * Held by the thread inside startTokenRequest; callers that see a request running block on it
     * until that thread has its Observable.
     */
    private final Object syncLock = new Object();
    /**
     * True from the moment a caller claims the request until startTokenRequest returns or throws;
     * it is tested and set while holding lock.
     */
    private boolean requesting = false;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Written by both branches of getNetTokenLocked, so it holds the Observable handed out most
     * recently.
     */
    private Observable<String> tokenObservable;

    private AppTokenLoader() {

    }

    public static synchronized AppTokenLoader getInstance() {
        if (instance == null) {
            instance = new AppTokenLoader();
        }
        return instance;
    }

    private Observable<String> getNetTokenLocked(){
        Logger.debug("AppTokenLoader getNetTokenLocked this:"+this);
        lock.lock();
        try {
            if (!requesting){
                requesting = true;
                Logger.debug("AppTokenLoader没有请求，发起一次新的Token请求 isSync:");
                synchronized(syncLock){
                    // 持有syncLock后再释放lock，其他调用方会在syncLock处等待
                    lock.unlock();
                    Logger.debug("AppTokenLoader 开始请求：");
                    Observable<String> observable = startTokenRequest();
                    Logger.debug("AppTokenLoader 请求完成 isSync:");
                    // Cleared while still inside syncLock, so the next call made after this one
                    // returns starts a fresh request.
                    requesting = false;
                    return observable;
                }
            }
            // Reached only when requesting was already true; lock is released before blocking on
            // syncLock so other callers can still test the flag.
            lock.unlock();
            Logger.debug("AppTokenLoader已经有请求，等待返回结果……");
            synchronized(syncLock) {
                // Unlike the Observable from startTokenRequest, this one emits the stored value
                // without checking it for empty.
                tokenObservable = Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                        Logger.debug("返回等待的结果：startTokenRequest return result onNext");
                        emitter.onNext(getAppToken());
                    }
                });
                Logger.debug("AppTokenLoader已经有请求，返回等待的结果");
            }
            return tokenObservable;
        } catch (Exception e) {
            // The branches release lock before the request starts. A failed start clears the
            // flag, so that a later call starts a request again.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
            requesting = false;
            throw e;
        }
    }

    private Observable<String> startTokenRequest() {
        Logger.debug("startTokenRequest thread:"+Thread.currentThread());
        // The fetched token goes only into LocalStore, and the observer below only logs, so a
        // failed fetch is not reported to the caller here.
        CommonApi.getApi().getService().fetchToken(CommonApi.getInstance().getAppKey(), CommonApi.getInstance().getSecretKey())
                .map(new Function<ResponseResult<String>, String>() {
                    @Override
                    public String apply(ResponseResult<String> stringResponseResult) throws Exception {
                        String token = stringResponseResult.getData();
                        Logger.debug("存储Token,thread:"+Thread.currentThread());

                        // Same key that getAppToken reads, so the HttpInterceptor's Authorization
                        // header picks up the new token on the next request.
                        LocalStore.getInstance().putString("KEY_APP_TOKEN", token);
                        return stringResponseResult.getData();
                    }
                })
                .subscribe(new Observer<String>() {
                    @Override
                    public void onNext(@NonNull String s) {
                        Logger.debug("mTokenObservable onNext");
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("mTokenObservable onComplete");
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Logger.error("mTokenObservable onError",e);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        Logger.debug("mTokenObservable onSubscribe");
                    }
                });


        tokenObservable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                Logger.debug("startTokenRequest return result onNext");
                String token = getAppToken();
                // TextUtils.isEmpty is true for null and for an empty string, so a missing token
                // fails the subscriber with an error.
                if (TextUtils.isEmpty(token)) {
                    emitter.onError(new Exception("刷新APP token 请求失败"));
                } else {
                    emitter.onNext(token);
                }
            }
        });
        Logger.debug("startTokenRequest return result thread："+Thread.currentThread());

        return tokenObservable ;
    }


    public String getAppToken() {
        return LocalStore.getInstance().getString("KEY_APP_TOKEN");
    }


    public Observable<String> getToken() {
        return getNetTokenLocked();
    }



}
