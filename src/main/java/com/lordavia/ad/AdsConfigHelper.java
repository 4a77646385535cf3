/*
 * Reads the ad config as JSON into AdsConfig, either from an app asset or from the config server,
 * and applies it. Both paths end in apply, which gives the config to AdManager.updateConfig and
 * then broadcasts ACTION_CONFIGURATION_LOAD to this package only. The server path posts an HTTP
 * form on a new thread, parses the reply and posts apply back to the main thread. Failed or
 * rejected replies are logged or dropped, and nothing is applied.
 */
package com.lordavia.ad;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordavia.ad.strategy.AdsConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the ad config: the asset first, then the server's for this version and config name.
 * Each loaded config goes to AdManager.updateConfig and is announced with ACTION_CONFIGURATION_LOAD.
 */
public class AdsConfigHelper {
    public static final String ACTION_CONFIGURATION_LOAD = "com.lordavia.ad.action.configuration.load";
    /**
     * The config server's base URL; the system property "lordavia.server" points it elsewhere.
     */
    static final String DEFAULT_SERVER = "https://config-api.example/";

    /**
     * Reads the asset as UTF-8 on the calling thread. A missing or unreadable asset is logged and
     * leaves the current config in place.
     */
    public static void loadLocalConfig(Context context, String assetName) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(assetName), StandardCharsets.UTF_8)) {
            apply(context, new Gson().fromJson(reader, AdsConfig.class));
        } catch (IOException e) {
            AdManager.getInstance().getLogger().logError("LordaViaAds", "no ad config " + assetName + ": " + e);
        }
    }

    /**
     * Fetches on a worker thread and applies the result on the main thread. On any failure the
     * current config stays.
     */
    public static void getServiceConfig(Application application, AdsConfig current, int appUpdate, String defConfig) {
        // Each call starts a new thread. If two calls overlap, each applies its own result, and
        // the one that finishes last wins.
        new Thread(() -> {
            AdsConfig config = fetch(application, appUpdate, defConfig);
            if (config != null) new Handler(Looper.getMainLooper()).post(() -> apply(application, config));
        }).start();
    }

    private static AdsConfig fetch(Context context, int appUpdate, String defConfig) {
        // A set system property replaces the whole base, so it must end with a slash, as the
        // default does, for the path to join correctly.
        String base = System.getProperty("lordavia.server", DEFAULT_SERVER);
        // The app is identified by its package name in a header. The form carries the version code
        // and the config name.
        Request request = new Request.Builder()
                .url(base + "config/v4/config/get_ad_config")
                .header("app", context.getPackageName())
                .post(new FormBody.Builder()
                        .add("versionCode", String.valueOf(appUpdate))
                        .add("name", defConfig)
                        .build())
                .build();
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            // The reply's top-level "data" object holds a "code" and the config in a nested
            // "data". Any exception thrown while parsing ends in the catch below.
            JsonObject result = JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonObject("data");
            // Only code 0 with a nested data field counts as success; e.g. {"data":{"code":1}}
            // returns null.
            if (result == null || result.get("code").getAsInt() != 0 || !result.has("data")) return null;
            return new Gson().fromJson(result.get("data"), AdsConfig.class);
        } catch (Exception e) {
            AdManager.getInstance().getLogger().logError("LordaViaAds", "ad config request failed: " + e);
            return null;
        }
    }

    /**
     * updateConfig runs before the broadcast, so receivers already see the new config. setPackage
     * limits delivery to this app.
     */
    private static void apply(Context context, AdsConfig config) {
        if (config == null) return;
        AdManager.getInstance().updateConfig(config);
        context.sendBroadcast(new Intent(ACTION_CONFIGURATION_LOAD).setPackage(context.getPackageName()));
    }
}
