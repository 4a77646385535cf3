/*
 * Builds StorageHolders around UrlStorage, a BaseCloudStorage that transfers files with plain
 * OkHttp requests to the url itself. UrlStorage marks itself anonymous and turns any credential
 * callback into one shared OkHttpClient, so no keys are sent. uploadFile and downloadFile run on a
 * static three-thread pool. uploadUri copies the Uri to a temp file and uploads on the caller's
 * thread. Every transfer ends in notifyComplete or notifyError for its url.
 */
package com.lordavia.commonapi.cloudstorage.huaweiobs;

import android.net.Uri;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.cloudstorage.BaseCloudStorage;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Storage for plain https prefixes: an object is PUT to and fetched from its full url, with no
 * credentials.
 */
public class HuaweiStorageFactory {

    public static BaseCloudStorage.StorageHolder<UrlStorage> create(String url) {
        UrlStorage storage = new UrlStorage();
        return new BaseCloudStorage.StorageHolder<UrlStorage>(storage, url);
    }

    public static class UrlStorage extends BaseCloudStorage {
        /**
         * Static, so all UrlStorage instances share at most three running transfers.
         */
        private static final ExecutorService executor = Executors.newFixedThreadPool(3);
        private OkHttpClient client;

        UrlStorage() {
            anonymous = true;
        }

        /**
         * There is no retry here: any failure, including a non-2xx status turned into an Exception
         * below, is logged and reported once through notifyError.
         */
        private void transfer(String url, boolean upload, File file) {
            refreshToken();
            Request.Builder builder = new Request.Builder().url(url);
            if (upload) {
                // An upload sends the whole file as the body of a PUT with type
                // application/octet-stream; a download stays a GET, the builder's default.
                builder.put(RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
            // try-with-resources closes the Response, and with it the body, on every path.
            try (Response response = client.newCall(builder.build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new Exception("http " + response.code());
                }
                if (!upload) {
                    // The body is written straight into the target file, with no temp file and no
                    // rename.
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                notifyComplete(url);
            } catch (Exception e) {
                Logger.logError("execute error url: " + url, e);
                notifyError(url);
            }
        }

        @Override
        public void uploadFile(String url, File file, TransferListener transferListener) {
            // A true answer from enqueueListener means no new transfer is queued.
            if (!enqueueListener(url, transferListener)) executor.execute(() -> transfer(url, true, file));
        }

        @Override
        public void downloadFile(String url, File outFile, TransferListener transferListener) {
            if (!enqueueListener(url, transferListener)) executor.execute(() -> transfer(url, false, outFile));
        }

        @Override
        public void uploadUri(String url, Uri uri, TransferListener transferListener) {
            File tempFile = new File(JsonCache.getDir(CommonApi.getInstance().getContext(), "uploadTemp"), System.currentTimeMillis() + ".temp");
            JsonCache.copyUriToFile(uri, tempFile);
            // Uploads on the caller's thread, so the listener has its answer when this returns.
            if (!enqueueListener(url, transferListener)) transfer(url, true, tempFile);
        }

        @Override
        protected void createClient(String accessKeyId, String secretAccessKey, String sessionToken) {
            // The credentials are ignored: every client is the same anonymous OkHttpClient.
            createAnonymousClient();
        }

        @Override
        protected void createAnonymousClient() {
            // The null check keeps one client per UrlStorage however often the credential
            // callbacks run.
            if (client == null) client = new OkHttpClient();
        }

        @Override
        protected String getTokenCacheKey() {
            return "";
        }
    }
}
