/*
 * Feeds each upstream error to a RetryDecider bound to this object. Its retryCount is never reset,
 * so one handler allows a single token retry in total.
 */
package com.lordavia.commonapi;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

class RetryHandler implements Function<Observable<Throwable>, ObservableSource<?>> {

    int retryCount = 0;

    RetryHandler(RetryTransformer retryTransformer) {
    }

    @Override
    public ObservableSource<?> apply(Observable<Throwable> throwableObservable) throws Exception {
        return throwableObservable.flatMap(new RetryDecider(this));
    }
}
