/*
 * Wraps the config server's endpoints as Observables. The constructor builds one ConfigHttpService
 * from the application context and a base URL. Each endpoint method takes the Retrofit Observable
 * from CommonInterface and composes it with a RetryTransformer, which adds a retryWhen handler,
 * subscribes on the io scheduler, times out after 30 seconds and delivers on the main thread.
 * downloadFile instead builds its own Observable around a blocking Retrofit call.
 */
package com.lordavia.commonapi;

import android.app.Activity;

import com.lordavia.commonapi.entiy.Config;
import com.lordavia.commonapi.entiy.Discount;
import com.lordavia.commonapi.entiy.DiscountRequest;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.UpdateOaidConfigResult;
import com.lordavia.commonapi.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ConfigAPi {

    private final ConfigHttpService http;

    public ConfigAPi(Activity activity) {
        // A lordavia.server system property overrides the URL; otherwise a channel name containing
        // "Alpha" (case-sensitive), e.g. "demoAlpha", selects the alpha host, and any other
        // channel selects the production host.
        http = new ConfigHttpService(activity.getApplicationContext(), System.getProperty("lordavia.server", CommonApi.getInstance().getConfig().getChannel().contains("Alpha")?"https://config-api-alpha.example/":"https://config-api.example/"));
    }


    /**
     * APP TOken 失效，重新获取Token，并重发请求
     */
    private static <T> ObservableTransformer<T, T> requestTransformerNetWork() {
        // A fresh RetryTransformer per call, so each composed endpoint Observable gets its own
        // retry handler.
        return new RetryTransformer();
    }

    /**
     * APP TOken 失效，重新获取Token，并重发请求（不切换线程）
     */
    private static <T> ObservableTransformer<T, T> requestTransformerNetWorkSync() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
                    private int retryCount = 0;

                    @Override
                    public ObservableSource<?> apply(Observable<Throwable> throwableObservable) throws Exception {
                        return throwableObservable.flatMap(new Function<Throwable, ObservableSource<?>>() {
                            @Override
                            public ObservableSource<?> apply(final Throwable throwable) throws Exception {
                                Logger.logError("发生错误=", throwable);
                                if (retryCount > 0) {
                                    return Observable.error(new Throwable("重试次数达到最大"));
                                }
                                if (throwable instanceof ResponseResult.InvalidAppTokenException) {
                                    retryCount++;
                                    return AppTokenLoader.getInstance().getToken();
                                }
                                return Observable.error(throwable);
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * Only moves work to the io scheduler and delivery to the main thread; it adds no retry and no
     * timeout, unlike requestTransformerNetWork.
     */
    public static <T> ObservableTransformer<T, T> requestTransformer() {

        return new ObservableTransformer<T, T>() {
            @Override
            public Observable<T> apply(final Observable<T> observable) {
                return observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    public Observable<ResponseBody> downloadFile(final String url) {
        // execute() blocks, which is why subscribeOn(io) follows. Only status 200 with a body
        // counts as success, so any other status, such as 206, ends in a "download error"
        // Throwable. The whole call is also limited to 30 seconds.
        return Observable.create(new ObservableOnSubscribe<ResponseBody>() {
            @Override
            public void subscribe(ObservableEmitter<ResponseBody> emitter) throws Exception {
                Response<ResponseBody> response = http.getDownloadService().downloadFile(url).execute();
                if (response.code() == 200 && response.body() != null) {
                    emitter.onNext(response.body());
                    emitter.onComplete();
                } else {
                    emitter.onError(new Throwable("download error"));
                }
            }
        }).subscribeOn(Schedulers.io()).timeout(30, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseResult<Config>> getConfig(int versionCode) {
        // The type witness on the static requestTransformerNetWork fixes T, so compose returns the
        // same response type.
        return http.getCommonService().getConfig(versionCode).compose(this.<ResponseResult<Config>>requestTransformerNetWork());
    }

    /**
     * 用户和设备相关,获取优惠活动配置信息
     */
    public Observable<ResponseResult<Discount>> getDiscount(String repTiming) {
        // The request carries the VIP state, the expiry only for VIP users (null otherwise, so
        // getUser is not touched for others), the caller's repTiming, and what setRecord fills in.
        DiscountRequest discountRequest = new DiscountRequest();
        discountRequest.setVip(CommonApi.getUserManager().isVip());
        discountRequest.setVipExpire(CommonApi.getUserManager().isVip() ? CommonApi.getUserManager().getUser().getExpired_at() : null);
        discountRequest.setRepTiming(repTiming);
        discountRequest.setRecord();


        return http.getCommonService().getDiscount(discountRequest).compose(this.<ResponseResult<Discount>>requestTransformerNetWork());
    }

    /**
     * 根据version_code检查OAID配置是否需要更新
     */
    public Observable<ResponseResult<UpdateOaidConfigResult>> updateOaidConfig(int versionCode) {
        // The configured application id goes out as the "app_id" form field beside "version_code".
        return http.getCommonService().updateOaidConfig(versionCode, CommonApi.getInstance().getConfig().getApplicationId()).compose(this.<ResponseResult<UpdateOaidConfigResult>>requestTransformerNetWork());
    }

    /**
     * 使用DISCOUNT
     */
    public Observable<ResponseResult<String>> useDiscount(String repTiming, String discountId) {
        // discountId is sent in the "id" form field.
        return http.getCommonService().useDiscount(repTiming, discountId).compose(this.<ResponseResult<String>>requestTransformerNetWork());
    }
}
