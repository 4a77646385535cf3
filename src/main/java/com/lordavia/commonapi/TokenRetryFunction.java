/*
 * Decides, per error, whether a failed request may go on after a fresh token is fetched. An
 * invalid app token triggers one app-token reload, a user-token error triggers one user-token
 * request, and any other error is passed on unchanged. Both counters live on the RetryWhenFunction
 * passed in, so the limit of one per kind covers every error that function handles.
 */
package com.lordavia.commonapi;

import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

class TokenRetryFunction implements Function<Throwable, ObservableSource<?>> {

    final RetryWhenFunction outer;

    TokenRetryFunction(RetryWhenFunction outer) {
        this.outer = outer;
    }

    @Override
    public ObservableSource<?> apply(Throwable throwable) throws Exception {
        Logger.error("发生错误=", throwable);
        if (throwable instanceof ResponseResult.InvalidAppTokenException) {
            // 重试次数判定
            if (outer.retryCount > 0) {
                return Observable.error(new Throwable("重试次数达到最大"));
            }
            outer.retryCount++;
            return AppTokenLoader.getInstance().getToken();
        } else if (throwable instanceof ResponseResult.UserTokenException) {
            // 重试次数判定
            if (outer.tokenRetryCount > 0) {
                return Observable.error(new Throwable("UserToken重试次数达到最大"));
            }
            outer.tokenRetryCount++;
            return UserTokenLoader.getInstance().requestToken();
        } else {
            return Observable.error(throwable);
        }
    }
}
