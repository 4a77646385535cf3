/*
 * Decides, for each error reaching a retryWhen, whether to resubscribe. Once its handler has
 * retried, any later error ends in a "max retries" error. An InvalidAppTokenException bumps the
 * shared count and returns getToken's Observable, whose item triggers the resubscribe. Other
 * errors pass through unchanged.
 */
package com.lordavia.commonapi;

import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

class RetryDecider implements Function<Throwable, ObservableSource<?>> {

    final RetryHandler handler;

    RetryDecider(RetryHandler retryHandler) {
        handler = retryHandler;
    }

    @Override
    public ObservableSource<?> apply(Throwable throwable) throws Exception {
        Logger.warn("发生错误=", throwable);
        if (handler.retryCount > 0) {
            return Observable.error(new Throwable("重试次数达到最大"));
        }
        if (throwable instanceof ResponseResult.InvalidAppTokenException) {
            handler.retryCount++;
            return AppTokenLoader.getInstance().getToken();
        }
        return Observable.error(throwable);
    }
}
