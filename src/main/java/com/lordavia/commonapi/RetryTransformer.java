package com.lordavia.commonapi;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

class RetryTransformer implements ObservableTransformer {

    @Override
    public ObservableSource apply(Observable upstream) {
        // retryWhen sits before subscribeOn, so a resubscription after a token refresh also runs
        // on io. The 30-second timeout spans the refresh and the repeated request.
        return upstream.retryWhen(new RetryHandler(this)).subscribeOn(Schedulers.io()).timeout(30, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread());
    }
}
