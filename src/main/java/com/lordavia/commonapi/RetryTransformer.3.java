package com.lordavia.commonapi;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

class RetryTransformer implements ObservableTransformer {

    @Override
    public ObservableSource apply(Observable observable) {
        // subscribeOn also covers resubscriptions from retries. The 60 second timeout counts waits
        // between items, including token reloads. Results arrive on the main thread.
        return observable
            .retryWhen(new RetryWhenFunction())
            .subscribeOn(Schedulers.io())
            .timeout(60, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread());
    }
}
