package com.lordavia.commonapi;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

class RetryWhenFunction implements Function<Observable<Throwable>, ObservableSource<?>> {
  /**
   * Each RetryTransformer.apply creates one instance, so subscriptions of that Observable share
   * this count.
   */
  int retryCount = 0; // 当前重试次数

  @Override
  public ObservableSource<?> apply(Observable<Throwable> tObservable) throws Exception {
    return tObservable.flatMap(new ErrorRetryFunction(this));
  }
}
