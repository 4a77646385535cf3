/*
 * Builds Retrofit service proxies that share one OkHttp client and fixes how their traffic is
 * shaped. Every request passes through HeaderInterceptor, which stamps token, device, channel,
 * version and locale headers and logs the round-trip time. Request bodies are written as UTF-8
 * JSON with Gson. Each response is unwrapped from its envelope: the inner "data" object is checked
 * for token error codes and then parsed into the service method's declared type. Subclasses call
 * createService after the superclass constructor has built the client.
 */
package com.lordavia.commonapi;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonapi.util.Logger;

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
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class BaseApiClient {
    /**
     * Built once per instance, so every service created by this object reuses the same timeout,
     * interceptor and connection pool.
     */
    private final OkHttpClient httpClient;
    /**
     * Assigned in createService and read by the converter factory when Retrofit looks up
     * converters, so it must be set before the returned service makes a call.
     */
    private Gson gson;

    /**
     * Reads may wait up to 30 seconds; the interceptor keeps the context to read the current
     * locale on each request.
     */
    protected BaseApiClient(Context context) {
        httpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor(context))
                .build();
    }

    static void log(String msg) {
        logMessage(msg);
    }

    private static void logMessage(String msg) {
        Logger.debug("LordaviaCommonApi", msg);
    }

    /**
     * Each call replaces the shared Gson and builds a new Retrofit for the given base URL.
     * Retrofit asks converter factories in registration order, so a plain String or primitive body
     * goes to the scalars converter, while any other type, such as ResponseResult<User2>, falls
     * through to the Gson-based factory below.
     */
    protected <T> T createService(String url, Class<T> clazz) {
        gson = new Gson();

        Converter.Factory factory = new Converter.Factory() {
            @Override
            public Converter<?, RequestBody> requestBodyConverter(@NonNull Type type, @NonNull Annotation[] parameterAnnotations, @NonNull Annotation[] methodAnnotations, @NonNull Retrofit retrofit) {
                TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
                // The cast is unchecked; Gson chose the adapter for the runtime type, so it
                // matches the values Retrofit passes in.
                return new JsonRequestBodyConverter<Object>(gson, (TypeAdapter<Object>) adapter);
            }

            @Override
            public Converter<ResponseBody, ?> responseBodyConverter(@NonNull Type type, @NonNull Annotation[] annotations, @NonNull Retrofit retrofit) {
                TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
                return new BaseApiClient.JsonResponseConverter<Object>(gson, (TypeAdapter<Object>) adapter);
            }
        };

        return new Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(factory)
                .build()
                .create(clazz);
    }

    static class JsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
        private final MediaType mediaType = MediaType.parse("application/json; charset=UTF-8");
        private final Charset charset = StandardCharsets.UTF_8;
        private final Gson gson;
        private final TypeAdapter<T> adapter;

        JsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override
        public RequestBody convert(@NonNull T value) throws IOException {
            Buffer buffer = new Buffer();
            OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), charset);
            JsonWriter jsonWriter = gson.newJsonWriter(writer);
            adapter.write(jsonWriter, value);
            jsonWriter.close();
            return RequestBody.create(mediaType, buffer.readByteString());
        }
    }

    public static class JsonResponseConverter<T> implements Converter<ResponseBody, T> {
        private final TypeAdapter<T> adapter;

        JsonResponseConverter(Gson gson, TypeAdapter<T> adapter) {
            this.adapter = adapter;
        }

        @Override
        public T convert(ResponseBody responseBody) throws IOException {
            String s = responseBody.string();
            log("convert convert:" + s);
            try {
                JSONObject jsonObject = new JSONObject(s);

                if (!jsonObject.has("data")) {
                    // When "errMsg" is missing too, getString throws JSONException, which the
                    // catch below turns into an IOException.
                    throw new ResponseResult.InnerRequestException(jsonObject.getString("errMsg"));
                }

                // The payload is wrapped in "data"; token error codes map to dedicated exceptions
                JSONObject data = jsonObject.getJSONObject("data");
                // getInt throws JSONException if "code" is absent or not numeric, so such an
                // envelope also ends as an IOException.
                int code = data.getInt("code");
                if (code == 3333 || code == 2222) {
                    throw new ResponseResult.InvalidAppTokenException();
                } else if (code == 55555) {
                    throw new ResponseResult.UserTokenException();
                }

                // has() is checked first so getString is never called on a missing key. In
                // org.json, putting null removes the key, so the adapter leaves that field unset.
                if (!data.has("data") || TextUtils.isEmpty(data.getString("data"))) {
                    data.put("data", null);
                }

                if (TextUtils.isEmpty(data.toString()))
                    return null;

                return adapter.fromJson(data.toString());

            } catch (JSONException e) {
                // Malformed JSON or a missing required key surfaces as an IOException, which
                // Retrofit hands to the caller as a call error.
                throw new IOException();
            } finally {
                responseBody.close();
            }
        }
    }

    public static final class HeaderInterceptor implements Interceptor {
        private final Context context;

        HeaderInterceptor(Context context) {
            this.context = context;
        }

        /**
         * Rebuilt on every request, so a token or user change takes effect on the next call. Each
         * token is sent only when non-empty, and userid goes only with a user token and a current
         * user. oaid prefers the stored KEY_IMEI and falls back to KEY_OAID; a null fallback is
         * dropped in intercept. Locale "zh"/"CN" yields "zh-CN".
         */
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            String appToken = AppTokenLoader.getInstance().getAppToken();
            String userToken = UserTokenLoader.getInstance().getUserToken();
            if (!TextUtils.isEmpty(appToken))
                headers.put("Authorization", appToken);
            if (!TextUtils.isEmpty(userToken)) {
                headers.put("User-token", userToken);
                String userId = String.valueOf(CommonApi.getUserManager().getUser() == null ? "" : CommonApi.getUserManager().getUser().getId());
                if (!TextUtils.isEmpty(userId))
                    headers.put("userid", userId);
            }
            String imei = LocalStore.getInstance().getString("KEY_IMEI");
            if (!TextUtils.isEmpty(imei))
                headers.put("oaid", imei);
            else
                headers.put("oaid", LocalStore.getInstance().getString("KEY_OAID"));

            headers.put("channel", CommonApi.getInstance().getConfig().getChannel());
            headers.put("version", CommonApi.getInstance().getConfig().getVersion());
            // Tokens appear in the log only as "***", so it shows whether they exist but never
            // their values.
            log("getHeader UserToken值=" + (TextUtils.isEmpty(userToken) ? "" : "***") + ",appToken:" + (TextUtils.isEmpty(appToken) ? "" : "***"));

            Locale locale = context.getResources().getConfiguration().locale;
            headers.put("language", locale.getLanguage() + "-" + locale.getCountry());
            headers.put("Accept", "application/json");
            return headers;
        }

        @NonNull
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            okhttp3.Request.Builder requestBuilder = chain.request().newBuilder();
            Map<String, String> stringMap = getHeaders();
            Set<String> keys = stringMap.keySet();
            // addHeader appends rather than replaces, so a header of the same name already on the
            // request stays alongside the added one.
            for (String key : keys) {
                String v = stringMap.get(key);
                if (v != null)
                    requestBuilder.addHeader(key, v);
            }

            try {
                long start = System.nanoTime();
                okhttp3.Request req = requestBuilder.build();
                okhttp3.Response response = chain.proceed(req);
                long end = System.nanoTime();
                // The nanosecond difference divided by 1e6 is milliseconds: 250,000,000 ns logs as
                // 250.0. It covers the rest of the chain up to the returned response.
                double time = (end - start) / 1e6;
                log("req :" + req.url() + ",time:" + time);
                return response;
            } catch (IOException e) {
                // The failure is logged and then rethrown, so the caller still receives it.
                Logger.error("LordaviaCommonApi", "intercept error.", e);
                throw e;
            }
        }
    }
}
