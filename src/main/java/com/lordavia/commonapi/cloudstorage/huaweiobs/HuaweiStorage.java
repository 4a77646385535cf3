/*
 * Uploads and downloads files between local storage and an OBS bucket through ObsClient, building
 * that client from the credentials BaseCloudStorage supplies. uploadFile and downloadFile hand the
 * work to a shared three-thread pool. uploadUri first copies the Uri's content to a temp file and
 * transfers on the caller's thread. All three go through transfer, which runs refreshToken at the
 * start of every attempt and reports each url's outcome with notifyComplete or notifyError.
 */
package com.lordavia.commonapi.cloudstorage.huaweiobs;

import android.net.Uri;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.cloudstorage.BaseCloudStorage;
import com.lordavia.commonapi.cloudstorage.StorageException;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonapi.util.Logger;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.model.ObsObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 华为 OBS 云存储实现. Keys look like "huawei://bucket/prefix"; the object key is the url less the
 * scheme and bucket.
 */
public class HuaweiStorage extends BaseCloudStorage {
    private ObsClient client;
    /**
     * Static, so all HuaweiStorage instances share at most three running transfers; any further
     * ones wait in the pool's queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Private: instances come only from create, which pairs one with its storage key in a
     * StorageHolder.
     */
    private HuaweiStorage() {
        // The system property "lordavia.server" (e.g. http://127.0.0.1:8080/) replaces the OBS host.
        endpoint = System.getProperty("lordavia.server", "https://obs.cn-north-4.myhuaweicloud.com");
    }

    public static StorageHolder<HuaweiStorage> create(String storageKey) {
        return new StorageHolder<HuaweiStorage>(new HuaweiStorage(), storageKey);
    }

    /**
     * Runs the transfer on the calling thread. An expired session token drops the cached token and
     * retries once with a new one; any other failure reaches the listeners as an error.
     */
    private void transfer(String url, boolean upload, File file) {
        // The loop runs at most twice: the only continue is on attempt 0, and every other path
        // returns after notifying.
        for (int attempt = 0; ; attempt++) {
            try {
                refreshToken();
                String key = toObjectKey(url);
                if (upload) {
                    client.putObject(bucket, key, file);
                } else {
                    // The download goes to a sibling file with ".temp" appended and is renamed
                    // over the target only once fully written, so an interrupted read never leaves
                    // a partial file at the target path.
                    File tempFile = new File(file.getAbsoluteFile() + ".temp");
                    ObsObject object = client.getObject(bucket, key);
                    try (InputStream in = object.getObjectContent(); OutputStream out = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        // read returns -1 at end of stream; a blocking InputStream given a
                        // non-empty buffer never returns 0, so the > 0 test stops only at the end.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // renameTo reports failure by returning false rather than throwing, so a
                    // StorageException is raised, and the generic catch reports it as an error.
                    if (!tempFile.renameTo(file)) {
                        throw new StorageException("rename failed: " + file);
                    }
                }
                notifyComplete(url);
                return;
            } catch (ObsException e) {
                Logger.warn("obs error: " + e.getErrorCode() + " " + e.getResponseCode());
                // Example: attempt 0 fails with InvalidSecurityToken or HTTP 403, the cached token
                // is cleared and the loop goes round with attempt 1; if that also throws any
                // ObsException, notifyError is called.
                if (attempt == 0 && ("InvalidSecurityToken".equals(e.getErrorCode()) || e.getResponseCode() == 403)) {
                    // Saving null under the cache key is what clears it, so the refreshToken at
                    // the top of the next pass cannot reuse the rejected token.
                    JsonCache.saveObject(null, getTokenCacheKey());
                    continue;
                }
                notifyError(url);
                return;
            } catch (Exception e) {
                Logger.logError("execute error url: " + url, e);
                notifyError(url);
                return;
            }
        }
    }

    @Override
    public void uploadFile(String url, File file, TransferListener transferListener) {
        if (enqueueListener(url, transferListener)) {
            return;
        }
        // If enqueueListener returns true, this call starts no transfer; otherwise the work is
        // queued and the method returns at once.
        executor.execute(() -> transfer(url, true, file));
    }

    @Override
    public void downloadFile(String url, File outFile, TransferListener transferListener) {
        if (enqueueListener(url, transferListener)) {
            return;
        }
        executor.execute(() -> transfer(url, false, outFile));
    }

    /**
     * Synchronous: the listener has its answer when this returns.
     */
    @Override
    public void uploadUri(String url, Uri uri, TransferListener transferListener) {
        // The Uri's content is copied into the app's "uploadTemp" directory under a name taken
        // from the current time, because transfer uploads from a File.
        File tempFile = new File(JsonCache.getDir(CommonApi.getInstance().getContext(), "uploadTemp"), System.currentTimeMillis() + ".temp");
        JsonCache.copyUriToFile(uri, tempFile);
        if (enqueueListener(url, transferListener)) {
            return;
        }
        // Runs on the caller's thread, unlike uploadFile and downloadFile.
        transfer(url, true, tempFile);
    }

    private ObsConfiguration configuration() {
        ObsConfiguration config = new ObsConfiguration();
        config.setEndPoint(endpoint);
        // Path-style addressing keeps the bucket in the request path, so requests go to the
        // endpoint host exactly as given.
        config.setPathStyle(true);
        return config;
    }

    @Override
    protected void createClient(String accessKeyId, String secretAccessKey, String sessionToken) {
        client = new ObsClient(accessKeyId, secretAccessKey, sessionToken, configuration());
    }

    @Override
    protected void createAnonymousClient() {
        client = new ObsClient(configuration());
    }

    @Override
    protected String getTokenCacheKey() {
        // The cache key is LocalStore.LOCAL_PATH followed by cacheName; transfer clears the token
        // under this same key on an expired-token retry.
        return LocalStore.LOCAL_PATH + cacheName;
    }
}
