/*
 * Adds a RetryWhenFunction handler, subscribes on the io scheduler and delivers on the main
 * thread. The timeout sits after retryWhen, so 30 seconds without an item fails the stream even
 * while retries run.
 */
package com.lordavia.commonapi;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

class RetryTransformer<T> implements ObservableTransformer<T, T> {
  @Override
  public ObservableSource apply(Observable observable) {
    return observable.retryWhen(new RetryWhenFunction())
            .subscribeOn(Schedulers.io())
            .timeout(30, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            ;
  }
}
