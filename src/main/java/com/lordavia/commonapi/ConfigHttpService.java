/*
 * Builds the Retrofit interfaces for the config server. commonService runs on an OkHttp client
 * whose HttpInterceptor adds app token, user, device and app headers to every call. Its responses
 * pass through GsonResponseBodyConverter, which unwraps the server envelope and turns error codes
 * into typed exceptions that the retry logic reacts to. downloadService uses a separate Retrofit
 * with no custom client, so download requests get neither these headers nor the 30-second read
 * timeout. The constructor must build client before calling createService, which captures it.
 */
package com.lordavia.commonapi;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.lordavia.commonapi.entiy.Config;
import com.lordavia.commonapi.entiy.Discount;
import com.lordavia.commonapi.entiy.DiscountRequest;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.UpdateOaidConfigResult;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonapi.util.Logger;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class ConfigHttpService {
    private final OkHttpClient client;
    private final CommonInterface commonService;
    /**
     * Assigned in createService; the converter factory built there reads this field each time it
     * makes a converter.
     */
    private Gson gson;
    private final DownloadInterface downloadService;

    protected ConfigHttpService(Context context, String baseUrl) {
        // The 30-second read timeout and the interceptor apply to every commonService call.
        client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new HttpInterceptor(context))
                .build();
        commonService = createService(baseUrl, CommonInterface.class);
        // No client is passed there, so Retrofit uses a default OkHttpClient without
        // HttpInterceptor.
        downloadService = createDownloadService(baseUrl);
    }

    static void log(String message) {
        logMessage(message);
    }

    private static void logMessage(String message) {
        Logger.info("ExampleCommonApi", message);
    }

    protected <T> T createService(String baseUrl, Class<T> service) {
        gson = new Gson();
        // Registered after ScalarsConverterFactory, and Retrofit asks factories in order. String
        // or primitive bodies therefore go through scalars, and everything else, such as
        // ResponseResult or DiscountRequest, goes through this Gson-based pair.
        Converter.Factory gsonFactory = new Converter.Factory() {

            @Override
            public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                                 Annotation[] methodAnnotations, Retrofit retrofit) {

                TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
                return new GsonRequestBodyConverter<>(gson, adapter);
            }

            @Override
            public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
                return new GsonResponseBodyConverter<>(gson, adapter);
            }
        };

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create());
        return builder.addConverterFactory(gsonFactory)
                .build()
                .create(service);
    }

    /**
     * gson库下载文件用
     *
     * @param baseUrl 基础url
     * @return 该重建接口
     */
    protected DownloadInterface createDownloadService(String baseUrl) {
        // A ResponseBody return type is served by Retrofit's built-in converter, so the Gson
        // factory here is not used for the download call.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create());
        return builder.build().create(DownloadInterface.class);
    }


    public DownloadInterface getDownloadService() {
        return downloadService;
    }

    public CommonInterface getCommonService() {
        return commonService;
    }

    /**
     * 下载文件接口
     */
    public interface DownloadInterface {

        @GET
        @Streaming
        Call<ResponseBody> downloadFile(@Url String fileUrl);
    }

    /**
     * 通用接口
     */
    public interface CommonInterface {

        @FormUrlEncoded
        @POST("config/v4/config/get_config")
        Observable<ResponseResult<Config>> getConfig(
                @Field("versionCode") int versionCode);

        /**
         * Unlike the form-encoded calls, this one sends the DiscountRequest as a JSON body through
         * GsonRequestBodyConverter.
         */
        @POST("config/v4/config/user_get_discount")
        Observable<ResponseResult<Discount>> getDiscount(
                @Body DiscountRequest discountRequest);

        @FormUrlEncoded
        @POST("config/v3/oaid-cert/check_version")
        Observable<ResponseResult<UpdateOaidConfigResult>> updateOaidConfig(
                @Field("version_code") int versionCode, @Field("app_id") String appId);

        @FormUrlEncoded
        @POST("config/v3/config/useDiscount")
        Observable<ResponseResult<String>> useDiscount(
                @Field("repTiming") String repTiming, @Field("id") String discountId);
    }

    /**
     * Serialises a request object as UTF-8 JSON with the adapter chosen for its declared type and
     * sends it as application/json.
     */
    static class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
        private final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

        private final Charset UTF_8 = StandardCharsets.UTF_8;

        private final Gson gson;
        private final TypeAdapter<T> adapter;

        GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override
        public RequestBody convert(T value) throws IOException {
            Buffer buffer = new Buffer();
            OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
            JsonWriter jsonWriter = gson.newJsonWriter(writer);
            adapter.write(jsonWriter, value);
            // Closing the JsonWriter flushes the OutputStreamWriter into the buffer; reading the
            // bytes before that could yield a truncated body.
            jsonWriter.close();
            return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
        }
    }


    /**
     * Expects an outer object holding an inner "data" object with "code" and "data"; that inner
     * object, not the outer one, is what gets parsed into T.
     */
    public static class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
        private final Gson gson;
        private final TypeAdapter<T> adapter;

        GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }


        @Override
        public T convert(ResponseBody value) throws IOException {
            // string() reads the whole body into memory; the finally block closes it on every
            // path.
            String response = value.string();
            ConfigHttpService.log("convert convert:" + response);

            try {
                JSONObject jsonObject = new JSONObject(response);

                // A reply with no outer data, e.g. one holding only errMsg, becomes an
                // InnerRequestException carrying errMsg. If errMsg is also absent, getString
                // throws JSONException, which ends up as an IOException.
                if (!jsonObject.has("data")) {
                    String errMsg = jsonObject.getString("errMsg");
                    throw new ResponseResult.InnerRequestException(errMsg);
                }
                JSONObject dataValue = jsonObject.getJSONObject("data");

                // A missing or non-numeric code throws JSONException. Codes 3333 and 2222 become
                // InvalidAppTokenException, which RetryDecider answers by fetching a new token.
                // 55555 becomes UserTokenException.
                int errCode = dataValue.getInt("code");
                if (errCode == 3333 || errCode == 2222) {
                    throw new ResponseResult.InvalidAppTokenException();
                }
                if (errCode == 55555) {
                    throw new ResponseResult.UserTokenException();
                }
                //data缺失或为空字符串时置为null
                if (!dataValue.has("data") || TextUtils.isEmpty(dataValue.getString("data"))) {
                    // On Android's org.json, put with a null value removes the key, so e.g.
                    // {"code":0,"data":""} reaches the adapter as {"code":0} and T's data stays
                    // null.
                    dataValue.put("data", null);
                }
                if (TextUtils.isEmpty(dataValue.toString())) return null;
                // The inner object is parsed with the adapter for the declared response type, e.g.
                // ResponseResult<Config>.
                return adapter.fromJson(dataValue.toString());
            } catch (JSONException e) {
                // All JSON structure errors surface as an IOException with no message, so Rx
                // subscribers see an I/O failure.
                throw new IOException();
            } finally {
                value.close();
            }

        }
    }

    public static final class HttpInterceptor implements Interceptor {

        private final Context mContext;

        HttpInterceptor(Context context) {
            this.mContext = context;
        }

        /**
         * Writes the body into a buffer and decodes it as UTF-8 for the log; an IOException yields
         * a placeholder string instead of failing the request.
         */
        private static String stringifyRequestBody(Request request) {
            try {
                final Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                return buffer.readUtf8();
            } catch (final IOException e) {
                return "did not work";
            }
        }

        /**
         * Built fresh for every request, so a token stored after a refresh is sent on the next
         * call.
         */
        public Map<String, String> getHeader() {

            Map<String, String> header = new HashMap<String, String>();
            String appToken = AppTokenLoader.getInstance().getAppToken();
            String userToken = UserTokenLoader.getInstance().getUserToken();
            // Authorization is left out while no app token is stored, e.g. before the first fetch.
            if (!TextUtils.isEmpty(appToken)) {
                header.put("Authorization", appToken);
            }
            if (!TextUtils.isEmpty(userToken)) {
                header.put("User-token", userToken);
                // userid is sent only together with User-token, and only when the user has a
                // non-empty id.
                String userId = CommonApi.getUserManager().getUser().getId();
                if (!TextUtils.isEmpty(userId)) header.put("userid", userId);
            }

            // Only whether each token is present is logged; the values are masked.
            ConfigHttpService.log("getHeader " + "UserToken值=" + (TextUtils.isEmpty(userToken) ? "" : "***")
                    + ",appToken:" + (TextUtils.isEmpty(appToken) ? "" : "***"));

            Locale locale = mContext.getResources().getConfiguration().locale;
            String language = locale.getLanguage() + "-" + locale.getCountry();
            final String imei;
            // The oaid header carries the stored IMEI when one exists, else the stored OAID.
            if (TextUtils.isEmpty(imei = LocalStore.getInstance().getString("KEY_IMEI"))) {
                header.put("oaid", LocalStore.getInstance().getString("KEY_OAID"));
            } else {
                header.put("oaid", imei);
            }
            header.put("app", CommonApi.getInstance().getConfig().getApplicationId());
            header.put("version", CommonApi.getInstance().getConfig().getVersion());
            header.put("versionCode", String.valueOf(CommonApi.getInstance().getConfig().getVersionCode()));
            header.put("channel", CommonApi.getInstance().getConfig().getChannel());
            header.put("language", language);
            header.put("Accept", "application/json");
            return header;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder requestBuilder = chain.request().newBuilder();
            Map<String, String> header = getHeader();
            Set<String> headerKeyset = header.keySet();
            for (String key : headerKeyset) {
                String value = header.get(key);
                // OkHttp's addHeader rejects null values, so absent entries are skipped rather
                // than sent.
                if (value != null) {
                    requestBuilder.addHeader(key, value);
                }
            }

            try {
                long startTime = System.nanoTime();
                Request request = requestBuilder.build();
                if (Logger.enabled) {
                    // The request is built a second time and its body stringified only when
                    // Logger.enabled is set.
                    Request copy = request.newBuilder().build();
                    log("req :" + request.url() + ",head:" + header.keySet().toString() + ",requestbody:" + stringifyRequestBody(copy));
                }
                Response response = chain.proceed(request);
                long endTime = System.nanoTime();
                // Nanoseconds to milliseconds: a call taking 12,500,000 ns logs as 12.5.
                double elapsedTime = (endTime - startTime) / 1000000.0d;
                log("req :" + request.url() + ",time:" + elapsedTime);
                return response;
            } catch (IOException e) {
                Logger.errorWithTag("ExampleCommonApi", "intercept error.", e);
                // Logged here, then rethrown so Retrofit and Rx still see the failure.
                throw e;
            }
        }
    }

}
