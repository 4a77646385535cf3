/*
 * Serves as a retryWhen handler that sends each upstream error through a TokenRetryFunction built
 * with this instance, which can then share its retryCount and tokenRetryCount.
 */
package com.lordavia.commonapi;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

class RetryWhenFunction implements Function<Observable<Throwable>, ObservableSource<?>> {
    /**
     * 出错重试次数
     */
    int retryCount = 0;
    int tokenRetryCount = 0;

    @Override
    public ObservableSource<?> apply(Observable<Throwable> observable) throws Exception {
        return observable
            .flatMap(new TokenRetryFunction(this));
    }
}
