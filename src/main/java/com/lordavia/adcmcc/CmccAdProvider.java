/*
 * Registers the "cmcc" ad source with the AdProvider base and maps each factory method to a class
 * in this package. It also fetches and caches the identifiers the promotion SDK needs.
 * requestPushId posts an AES-encrypted phone number and an MD5 signature to a proxy endpoint and
 * stores the returned pushId, with its time, in the CMCCAD preferences. On success it chains to
 * requestTid, which stores a TID and initializes TYRZDataAgent; CmccPromoLoader later reports
 * events through that agent. getPushId reads the cached pushId back for PromoPush. Both requests
 * use OkHttp's execute, which blocks the calling thread until the response arrives.
 */
package com.lordavia.adcmcc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.Nullable;

import com.cmic.data.sdk.log.IRzLogger;
import com.cmic.data.sdk.log.TYRZDataAgent;
import com.cmic.promopush.OnPromoDialogCallBack;
import com.cmic.promopush.PromoPush;
import com.google.gson.JsonObject;
import com.lordavia.ad.base.AdProvider;
import com.lordavia.ad.base.AdView;
import com.lordavia.ad.base.BannerAd;
import com.lordavia.ad.base.FeedAd;
import com.lordavia.ad.base.InterstitialAd;
import com.lordavia.ad.base.PlainAd;
import com.lordavia.ad.base.SplashAd;
import com.lordavia.ad.base.SplashAd2;
import com.lordavia.crypto.utils.CryptoUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CmccAdProvider extends AdProvider {
    /**
     * Created by the first showPromo call and reused after that, so the appId and pushId read on
     * that first call stay in effect.
     */
    PromoPush promoPush;

    public CmccAdProvider() {
        setProviderName("cmcc");
    }

    /**
     * Returns an empty string both when the key is missing and when the stored text is the literal
     * "null"; any other stored value is returned as is.
     */
    @Nullable
    public static String getPushId(Activity activity) {
        SharedPreferences cmccAd = activity.getSharedPreferences("CMCCAD", Context.MODE_PRIVATE);
        String pushId = cmccAd.getString("pushId", "null");
        if (pushId.equals("null")) {
            return "";
        }
        return pushId;
    }

    public static void requestPushId(Activity activity, String msisdn, final String appId, final String appKey, String channel, String channelName) {
        // Only an 11-character msisdn goes on. A null number or any other length returns without a
        // request and without touching the cache.
        if (msisdn == null || msisdn.length() != 11) return;
        SharedPreferences cmccAd = activity.getSharedPreferences("CMCCAD", Context.MODE_PRIVATE);
        String storedPushId = cmccAd.getString("pushId", "");
        // A cached pushId is refreshed at most once a day. Example: updated 20 hours ago, time
        // minus 24h lies 4h before updataTime, so the method returns. Updated 30 hours ago, it
        // lies 6h after, so a request is made. A missing updataTime defaults to now and counts as
        // fresh.
        if (!storedPushId.isEmpty()) {
            long time = System.currentTimeMillis();
            long updataTime = cmccAd.getLong("updataTime", time);
            long day = 1000 * 60 * 60 * 24;
            if (time - day < updataTime) {
                return;
            }
        }
        // 17 characters, to the millisecond: 09:05:07.042 ends the timestamp with "090507042".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String timestamp = sdf.format(new Date());
        //加密手机号
        String key = CryptoUtils.md5Hex(appKey).substring(0, 16);
        String encryptedMsisdn = CryptoUtils.encryptAes(msisdn, key);
        String authNum = CryptoUtils.md5Hex(msisdn);
        String traceId = generateTraceId();
        // Joins appId, authNum, a fixed literal, appKey, the encrypted number, timestamp, traceId
        // and a second literal with no separators, so any change of order or value changes the
        // MD5. The timestamp and traceId signed here are the same values sent in the headers.
        String sign = CryptoUtils.md5Hex(appId + authNum + "3002.0" + appKey + encryptedMsisdn + timestamp + traceId + "1");
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("appid", appId);
        jsonObject.addProperty("msisdn", encryptedMsisdn);
        jsonObject.addProperty("sign", sign);
        jsonObject.addProperty("expandParams", "300");
        jsonObject.addProperty("userAuth", "1");
        jsonObject.addProperty("authNum", authNum);

        RequestBody body = RequestBody.create(String.valueOf(jsonObject), mediaType);
        // The base URL comes from the lordavia.server system property, falling back to the
        // built-in default. The path is appended directly, so the base needs its trailing slash.
        Request request = new Request.Builder()
                .url(System.getProperty("lordavia.server", "https://adproxy.example/") + "ipproxy/v1/proxy/get_jzts_pushid")
                .method("POST", body)
                .addHeader("interfaceVersion", "2.0")
                .addHeader("traceId", traceId)
                .addHeader("timestamp", timestamp)
                .build();
        Response response = null;
        try {
            // execute blocks until the response arrives. The body is then read once into a string
            // and parsed as JSON.
            response = client.newCall(request).execute();
            String result = response.body().string();
            JSONObject responseJson = new JSONObject(result);
            // Success needs three nested checks: errCode 0, then data.code 0, then
            // data.data.resultCode 103000. Any other value leaves the cache untouched and skips
            // requestTid. A missing key throws JSONException, which is only printed.
            if (responseJson.getInt("errCode") == 0) {
                JSONObject dataJson = responseJson.getJSONObject("data");
                if (dataJson.getInt("code") == 0) {
                    JSONObject msgJson = dataJson.getJSONObject("data");
                    if (msgJson.getInt("resultCode") == 103000) {
                        JSONObject data = msgJson.getJSONObject("data");
                        String pushId = data.getString("pushId");
                        // pushId and updataTime are written together, so the one-day check above
                        // measures from this success. apply writes asynchronously.
                        cmccAd.edit().putString("pushId", pushId).putLong("updataTime", System.currentTimeMillis()).apply();
                        // A TID is requested only after a fresh pushId arrives. A pushId still
                        // within its day therefore also skips TID renewal.
                        requestTid(activity, msisdn, appId, appKey, channel, channelName);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a TID for the number. On success it caches the TID and initializes TYRZDataAgent
     * with it, using a logger that discards all output.
     */
    public static void requestTid(Activity activity, String msisdn, final String appId, final String appKey, String channel, String channelName) {
        SharedPreferences cmccAd = activity.getSharedPreferences("CMCCAD", Context.MODE_PRIVATE);
        //加密手机号
        String encryptedMsisdn = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Below API 26, encryptedMsisdn stays null. The sign then contains the text "null", and the body
        // sends msisdn as JSON null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            encryptedMsisdn = CryptoUtils.encryptAesWithMd5Key(appKey, msisdn);
        }
        String timestamp = sdf.format(new Date());
        String traceId = generateTraceId();
        // This sign uses a different order from requestPushId's: appId, traceId, timestamp,
        // channel, encrypted number, appKey and a fixed literal, with no separators. A null
        // channel or number joins as the text "null".
        String signSource = appId + traceId + timestamp + channel + encryptedMsisdn + appKey + "1.0";
        String sign = CryptoUtils.md5Hex(signSource);
        //请求TID
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("msisdn", encryptedMsisdn);
        jsonObject.addProperty("loginType", 1);
        jsonObject.addProperty("channelType", "1");
        jsonObject.addProperty("channel", channel);
        jsonObject.addProperty("channelName", channelName);
        jsonObject.addProperty("sign", sign);
        RequestBody body = RequestBody.create(String.valueOf(jsonObject), mediaType);
        // Uses the same base-URL rule as requestPushId and adds appId and a fixed province value
        // as headers.
        Request request = new Request.Builder()
                .url(System.getProperty("lordavia.server", "https://adproxy.example/") + "ipproxy/v1/proxy/getTID")
                .method("POST", body)
                .addHeader("interfaceVersion", "1.0")
                .addHeader("traceId", traceId)
                .addHeader("timestamp", timestamp)
                .addHeader("appId", appId)
                .addHeader("province", "wb")
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            String result = response.body().string();
            JSONObject responseJson = new JSONObject(result);
            if (responseJson.getInt("errCode") == 0) {
                JSONObject dataJson = responseJson.getJSONObject("data");
                if (dataJson.getInt("code") == 0) {
                    JSONObject msgJson = dataJson.getJSONObject("data");
                    // The TID is cached under the key TID, and the data agent initialized, only
                    // after the same three-level success check. On any other response this method
                    // leaves TYRZDataAgent as it was.
                    if (msgJson.getInt("resultCode") == 103000) {
                        JSONObject data = msgJson.getJSONObject("data");
                        String tid = data.getString("tid");
                        cmccAd.edit().putString("TID", tid).apply();
                            TYRZDataAgent.init(activity, appId, tid);
                            TYRZDataAgent.setDebug(new IRzLogger() {
                                @Override
                                public void d(String tag, String msg) {
                                }

                                @Override
                                public void e(String tag, String msg) {
                                }

                                @Override
                                public void e(String tag, Throwable th) {
                                }
                            });
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new random UUID for each request. The same value is both signed and sent in the traceId
     * header.
     */
    private static String generateTraceId() {
        return UUID.randomUUID().toString();
    }


    @Override
    public FeedAd createFeedAd(Context context, String placementId, String adFormat) {
        // Feed and splash requests return null, so callers get no ad object from this provider for
        // those formats.
        return null;
    }

    @Override
    public SplashAd createSplashAd(Context context, String placementId) {
        return null;
    }

    /**
     * Each factory builds the class named in its body and tags it with the requested format. For
     * example, createBannerAd returns a CmccSplashAd and createInterstitialAd returns a
     * CmccFloatAd.
     */
    @Override
    public PlainAd createPlainAd(Context context, String placementId, String adFormat) {
        CmccBannerAd ad = new CmccBannerAd(context, placementId);
        ad.setAdFormat(adFormat);
        return ad;
    }

    @Override
    public AdView createAdView(Activity activity, String placementId, String adFormat) {
        // createAdView and createSecondaryAdView both return the same loader-backed
        // CmccInterstitialAd type.
        CmccInterstitialAd ad = new CmccInterstitialAd(activity, placementId);
        ad.setAdFormat(adFormat);
        return ad;
    }

    @Override
    public BannerAd createBannerAd(Context context, String placementId, String adFormat) {
        CmccSplashAd ad = new CmccSplashAd(context, placementId);
        ad.setAdFormat(adFormat);
        return ad;
    }

    @Override
    public InterstitialAd createInterstitialAd(Context context, String placementId, String adFormat) {
        CmccFloatAd ad = new CmccFloatAd(context, placementId);
        ad.setAdFormat(adFormat);
        return ad;
    }

    @Override
    public SplashAd2 createActivitySplashAd(Activity activity, String placementId, String adFormat) {
        CmccNativeAd ad = new CmccNativeAd(activity, placementId);
        ad.setAdFormat(adFormat);
        return ad;
    }

    @Override
    public AdView createSecondaryAdView(Activity activity, String placementId, String adFormat) {
        CmccInterstitialAd ad = new CmccInterstitialAd(activity, placementId);
        ad.setAdFormat(adFormat);
        return ad;
    }


    /**
     * Nothing is set up here; the SDK objects are created per ad, or on the first showPromo call.
     */
    @Override
    public void init(Application application, String... params) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void showPromo(Activity activity, String url) {
        // getPushId returns an empty string until requestPushId has succeeded, and that value is
        // then kept by the cached instance.
        if (promoPush == null) {
            promoPush = PromoPush.getInstance(activity, getAppIds().getAppId(), getPushId(activity));
        }

        if (promoPush != null) {
            // Passes an empty pushId and an empty position, while CmccPromoLoader.show passes its
            // own. An image click opens the given url in AdWebActivity; cancel does nothing.
            promoPush.popup(activity, "", "", new OnPromoDialogCallBack() {

                @Override
                public void onCancel(String title, String content) {

                }

                @Override
                public void onImageClick(String pushId, String title, String content) {
                    Intent intent = new Intent(activity, AdWebActivity.class);
                    intent.putExtra("url",url);
                    activity.startActivity(intent);
                }

            });

        }

    }
}
