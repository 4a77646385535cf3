/*
 * Serves as a retryWhen handler: each upstream error goes through an InvalidTokenRetry that shares
 * this object's retryCount, so the count spans the whole retried stream.
 */
package com.lordavia.commonapi;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

class TokenRetryPolicy implements Function<Observable<Throwable>, ObservableSource<?>> {
    int retryCount = 0;

    TokenRetryPolicy(UserTokenLoader tokenLoader) {
    }

    @Override
    public ObservableSource<?> apply(Observable<Throwable> throwableObservable) throws Exception {
        return throwableObservable.flatMap(new InvalidTokenRetry(this));
    }
}
