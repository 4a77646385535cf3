/*
 * Decides, for each error seen by a token request's retryWhen, whether to retry it. An invalid app
 * token triggers one reload of the app token, and that reload's emission resubscribes the request;
 * any other error ends the stream.
 */
package com.lordavia.commonapi;

import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

class InvalidTokenRetry implements Function<Throwable, ObservableSource<?>> {
    final TokenRetryPolicy policy;

    InvalidTokenRetry(TokenRetryPolicy policy) {
        this.policy = policy;
    }

    @Override
    public ObservableSource<?> apply(Throwable throwable) throws Exception {
        Logger.warn("mUserTokenObservable 发生错误=", throwable);

        if (throwable instanceof ResponseResult.InvalidAppTokenException) {

            // The count lives on the shared policy, so a second invalid-token error within the
            // same retried request fails instead of reloading again.
            if (policy.retryCount > 0) {//已经重试过一次，不再重复请求
                return Observable.error(new Throwable("重试次数达到最大"));
            }

            policy.retryCount++;//计数加一
            return AppTokenLoader.getInstance().getToken();
        } else {

            return Observable.error(throwable);
        }
    }
}
