/*
 * Decides, for each error from a retryWhen stream, whether to retry, using the retryCount held by
 * the outer RetryWhenFunction. After one counted retry, every later error becomes a max-retries
 * error. An InvalidAppTokenException increments the count and returns the AppTokenLoader token
 * stream as the retry trigger. Any other error passes through unchanged.
 */
package com.lordavia.commonapi;

import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

class ErrorRetryFunction implements Function<Throwable, ObservableSource<?>> {
  private final RetryWhenFunction outer;

  ErrorRetryFunction(RetryWhenFunction outer) {
    this.outer = outer;
  }

  @Override
  public ObservableSource<?> apply(final Throwable throwable) throws Exception {
    Logger.logMessage("发生错误=", throwable);
    //如果达到最大重试次数
    if (outer.retryCount > 0) {
      return Observable.error(new Throwable("重试次数达到最大"));
    }
    if (throwable instanceof ResponseResult.InvalidAppTokenException) {
      outer.retryCount++;
      return AppTokenLoader.getInstance().getToken();
    }

    return Observable.error(throwable);
  }
}
