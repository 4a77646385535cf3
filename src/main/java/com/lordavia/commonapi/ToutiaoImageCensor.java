/*
 * Sends image data to the Toutiao image censor endpoint through Retrofit and RxJava. detectImage
 * fills a shared request bean and then calls fetchAccessToken for an access token, chaining the
 * censor call after it. The token is either the one cached in LocalStore while its stored expiry
 * is still ahead, or a fresh one from CommonApi, which is then cached. The accessToken field and
 * the request bean are instance state shared by these steps, so the token is written into the bean
 * before censor reads it. Requests run on the io scheduler with a 60 second timeout and deliver on
 * the Android main thread.
 */
package com.lordavia.commonapi;

import androidx.annotation.NonNull;

import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.ToutiaoAccessResult;
import com.lordavia.commonapi.entiy.ToutiaoBean;
import com.lordavia.commonapi.entiy.ToutiaoResponse;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonapi.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class ToutiaoImageCensor {

    /**
     * Holds the last token obtained; it is read when the deferred token stream emits, and it
     * starts empty.
     */
    String accessToken = "";
    /**
     * One request bean is reused for every call: detectImage overwrites the image data and app id,
     * and fetchAccessToken overwrites the token.
     */
    ToutiaoBean request = new ToutiaoBean();
    /**
     * Formats the expiry stored in LocalStore with the same pattern that isNotExpired parses, so
     * stored values round-trip.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static void log(String msg) {
        logInfo(msg);
    }

    /**
     * Takes the cached path only if a token exists and isNotExpired returns true; a missing or
     * unparseable expiry string makes isNotExpired return false, so a fresh token is fetched.
     */
    private Observable<String> fetchAccessToken() {
        if (LocalStore.getInstance().get("KEY_TOUTIAO_TOKEN") != null
                && isNotExpired(LocalStore.getInstance().get("KEY_TOUTIAO_TOKEN_ESPIRESAt"))) {
            accessToken = LocalStore.getInstance().get("KEY_TOUTIAO_TOKEN");
            request.setAccess_token(accessToken);
            return Observable.just(accessToken);
        }
        // defer starts the token request only when subscribed. It emits accessToken as it stands
        // once the inner subscribe call returns, and the request bean carries whatever token
        // onNext set. A failed token request is passed on as the error instead.
        return Observable.defer(new Callable<ObservableSource<String>>() {
            @Override
            public ObservableSource<String> call() throws Exception {
                // A one-slot array lets the anonymous observer hand an error back to the enclosing
                // call, because a local variable captured there must be effectively final.
                final Throwable[] failure = new Throwable[1];
                CommonApi.getApi().getToutiaoAccess().subscribe(new Observer<ResponseResult<ToutiaoAccessResult>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseResult<ToutiaoAccessResult> response) {

                        accessToken = response.getData().getData().getAccess_token();
                        request.setAccess_token(accessToken);
                        long expiresAt = response.getData().getData().getExpiresAt();
                        // expiresAt is treated as seconds and scaled to milliseconds for the
                        // formatter; for example, 7200 becomes 7200000.
                        String formatExpiresAt = dateFormat.format(expiresAt * 1000);
                        // Token and formatted expiry are saved together, so the next
                        // fetchAccessToken can check them without a network call.
                        LocalStore.getInstance().put("KEY_TOUTIAO_TOKEN", response.getData().getData().getAccess_token());
                        LocalStore.getInstance().put("KEY_TOUTIAO_TOKEN_ESPIRESAt", formatExpiresAt);
                    }

                    @Override
                    public void onError(Throwable e) {
                        failure[0] = e;
                    }

                    @Override
                    public void onComplete() {

                    }
                });

                if (failure[0] != null) {
                    return Observable.error(failure[0]);
                }
                return Observable.just(accessToken);
            }
        });
    }

    private static void logInfo(String msg) {
        Logger.info("LordaviaCommonApi", msg);
    }

    /**
     * Returns true only when the current time, truncated to whole seconds by formatting and
     * reparsing, is strictly before the parsed expiry; equal times, parse failures and any other
     * exception give false.
     */
    public static boolean isNotExpired(String ExpiresAtInfo) {
        //将过期时间字符串转为Date
        boolean isExpired = false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date ExpiresAt = format.parse(ExpiresAtInfo);
            Calendar c = Calendar.getInstance();
            //年月日  时分秒
            String today = format.format(c.getTime());
            Date dayBegin = format.parse(today);

            if (dayBegin.getTime() < ExpiresAt.getTime()) {
                isExpired = true;
            }

        } catch (Exception e) {
            Logger.warn("timeCompare error.", e);
        }
        return isExpired;

    }

    public static class ToutiaoApiClient {
        private final OkHttpClient httpClient;

        private final CensorApi censorService;

        protected ToutiaoApiClient() {
            // Each request passes through an interceptor that times it and logs the URL and
            // elapsed milliseconds; reads time out after 30 seconds.
            httpClient = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @NonNull
                        @Override
                        public Response intercept(@NonNull Chain chain) throws IOException {
                            Request.Builder build = chain.request().newBuilder();
                            try {
                                long t1 = System.nanoTime();
                                Request req = build.build();
                                Response response = chain.proceed(req);
                                long t2 = System.nanoTime();
                                // Converts nanoseconds to milliseconds; for example, 250000000 ns
                                // gives 250.0.
                                double time = (t2 - t1) / 1e6d;
                                log("req :" + req.url() + ",time:" + time);
                                return response;
                            } catch (IOException ex) {
                                Logger.error("LordaviaCommonApi", "intercept error.", ex);
                                // Rethrowing after logging keeps the I/O failure visible to OkHttp
                                // and Retrofit, which deliver it as the stream's error.
                                throw ex;
                            }
                        }
                    }).build();
            // createService reads httpClient, so the client must be built first; the
            // lordavia.server system property, when set, replaces the default base URL.
            censorService = createService(System.getProperty("lordavia.server", "https://developer.toutiao.com/"), CensorApi.class);
        }

        protected <T> T createService(String baseUrl, Class<T> serviceClass) {
            // Converters are consulted in the order added: the scalars converter handles plain
            // strings and primitives, and Gson serializes the request bean and parses
            // ToutiaoResponse.
            Retrofit retrofit = new Retrofit.
                    Builder().
                    baseUrl(baseUrl).client(httpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create()).
                    addConverterFactory(GsonConverterFactory.create()).build();
            return retrofit.create(serviceClass);
        }

        public CensorApi getCensorService() {
            return censorService;
        }

        public interface CensorApi {


            @Headers("Accept-Encoding: application/json")
            @POST("/api/apps/censor/image")
            Observable<ToutiaoResponse> censor(@Body ToutiaoBean requestBean);
        }
    }

    /**
     * Built once per censor instance, so each instance has its own OkHttpClient and Retrofit
     * service.
     */
    private final ToutiaoApiClient apiClient = new ToutiaoApiClient();

    /**
     * The image data and app id are set on the shared bean at call time, before any subscription,
     * and censor sends the bean as it stands when the token step emits.
     */
    public Observable<ToutiaoResponse> detectImage(String dataString) {
        request.setImage_data(dataString);
        request.setApp_id("YOUR_TOUTIAO_APP_ID");
        return fetchAccessToken().flatMap(new Function<String, ObservableSource<ToutiaoResponse>>() {
            @Override
            public ObservableSource<ToutiaoResponse> apply(String t) throws Exception {
                // The emitted token t is not used directly, because fetchAccessToken has already
                // stored it in the bean on both the cached and the fetched path.
                return getCensorApi().censor(request);
            }
        }).subscribeOn(Schedulers.io()).timeout(60, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread());
    }

    public ToutiaoApiClient.CensorApi getCensorApi() {
        return apiClient.getCensorService();
    }

}
