/*
 * Stores and fetches objects through a BosClient. uploadFile and downloadFile first call
 * enqueueListener, then run on a shared three-thread pool. Each transfer passes through runSafely,
 * which turns any exception into notifyError. executeWithRetry refreshes credentials before each
 * attempt and retries once after an InvalidSessionToken error, clearing the cached token and
 * rebuilding the client. Downloads land in a sibling .temp file that is renamed into place. Uri
 * uploads are first copied to a temporary file.
 */
package com.lordavia.commonapi.cloudstorage.baidubos;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.baidubce.BceServiceException;
import com.baidubce.Protocol;
import com.baidubce.auth.DefaultBceSessionCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.BosProgressCallback;
import com.baidubce.services.bos.model.GetObjectRequest;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.cloudstorage.BaseCloudStorage;
import com.lordavia.commonapi.cloudstorage.StorageException;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonapi.util.Logger;

import java.io.File;
import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 百度 BOS 云存储实现
 */
public class BaiduStorage extends BaseCloudStorage {
    /**
     * Replaced by createClient or createAnonymousClient. It stays null until refreshToken has
     * built one.
     */
    private BosClient client;
    // 固定3个线程来执行传输任务
    private static ExecutorService executor = Executors.newFixedThreadPool(3);

    private BaiduStorage() {
        // The lordavia.server system property overrides the default endpoint. It is read once,
        // when the instance is constructed.
        endpoint = System.getProperty("lordavia.server", "gz.bcebos.com");
    }

    /**
     * 构建资源下载的请求
     */
    private GetObjectRequest buildGetRequest(String forUrl) throws StorageException {
        // URLs that toObjectKey rejects throw here, before any request is built.
        String objectName = toObjectKey(forUrl);
        final GetObjectRequest request = new GetObjectRequest(bucket, objectName);
        request.setProgressCallback(new BosProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(long transferedBytes, long totalBytes, GetObjectRequest request) {
                // 计算进度百分比（结果未使用）
                NumberFormat prnFormat = NumberFormat.getInstance();
                prnFormat.setMaximumFractionDigits(2);
                prnFormat.format((float) transferedBytes / ((float) totalBytes)
                        * 100);
            }
        });

        return request;
    }

    /**
     * Completion is signalled right after putObject returns. An exception from the client skips
     * notifyComplete and reaches runSafely instead.
     */
    private void putObject(String url, File file) throws StorageException {
        client.putObject(bucket, toObjectKey(url), file);
        notifyComplete(url);
    }

    private void downloadToFile(String forUrl, File outFile) throws StorageException {
        // Writing to a .temp sibling and then renaming means a partial download never appears
        // under outFile's name. Any leftover temp file from an earlier attempt is deleted first.
        File tempFile = new File(outFile.getAbsoluteFile() + ".temp");
        JsonCache.delete(tempFile);
        GetObjectRequest request = buildGetRequest(forUrl).withProgressCallback(new BosProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(long transferedBytes, long totalBytes, GetObjectRequest request) {
                super.onProgress(transferedBytes, totalBytes, request);
                // Example: 512 of 2048 bytes gives 512*100/2048 = 25. Multiplying before dividing
                // in long arithmetic keeps whole-percent precision.
                int progress = (int) (transferedBytes * 100 / (totalBytes));
                notifyProgress(forUrl, progress);
            }
        });
        client.getObject(request, tempFile);
        // A failed rename throws, so listeners hear onError through runSafely instead of
        // onComplete.
        if (!tempFile.renameTo(outFile)) {
            throw new StorageException("rename failed: " + outFile);
        }
        notifyComplete(forUrl);
    }

    private Object putFileTask(String url, File file) throws StorageException {
        putObject(url, file);
        return null;
    }

    /**
     * Runs a raw StorageTask so runSafely can wrap it in the typed task that executeWithRetry
     * expects.
     */
    private static Object invokeTask(StorageTask storageTask) throws StorageException {
        return storageTask.run();
    }

    // 重新创建客户端
    private void recreateClient() throws Exception {
        // Transfers on other threads keep the old client meanwhile. The same client afterwards
        // means refreshToken did not create one synchronously.
        BosClient oldClient = client;
        refreshToken(); // 可能异步获取

        // This is a reference comparison, so only a new client object counts as success.
        if (client == oldClient) {
            throw new Exception("初始化 biadu BosClient faild");
        }
    }

    /**
     * Only BceServiceException with "InvalidSessionToken" leads to another attempt. It drops the
     * cached token and rebuilds the client before rerunning the task. Once retryCount passes 2
     * it is rethrown, as is every other exception.
     */
    @Nullable
    private <E> E executeWithRetry(StorageTask<E> storageTask) throws Exception {
        try {
            // Refreshing before every run applies a cached token, or requests a new one, ahead of
            // the task.
            refreshToken(); // 获取 token
            E result = storageTask.run();
            // retryCount is instance state shared by every thread using this storage. A success
            // resets it for the next call.
            retryCount = 1;
            return result;
        } catch (BceServiceException e) {
            Logger.warn("Error ErrorCode: " + e.getErrorCode());
            if (e.getErrorCode() != null && e.getErrorCode().equals("InvalidSessionToken")) {
                // 问题 应该是 token 有问题
                // 这里 清空 缓存
                JsonCache.saveObject(null, getTokenCacheKey());

                // Example: a first InvalidSessionToken raises retryCount from 1 to 2, which is
                // allowed, so the client is rebuilt and the task rerun. A second one raises it to
                // 3, resets it to 1 and rethrows.
                retryCount++;
                if (retryCount > 2) { // 失败过一次
                    retryCount = 1;
                    throw e;
                }
                // 获取 新的 客户端， 重新请求 一次
                try {
                    // Any exception from the rebuild or the rerun is caught below, and the first
                    // service exception is rethrown in its place.
                    recreateClient();
                    return executeWithRetry(storageTask);
                } catch (Exception e1) {
                    Logger.warn("reInitBosClient Error Message: " + e.getMessage());
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Every exception, including RuntimeExceptions from the client, is logged and reported once to
     * all listeners of forUrl through notifyError. That call also clears the URL's in-progress
     * mark.
     */
    private void runSafely(String forUrl, StorageTask storageTask) {
        try {
            // 捕获 所有异常，且报错
            executeWithRetry(() -> {
                return invokeTask(storageTask);
            });
        } catch (Exception e) {
            Logger.logError("execute error url: " + forUrl, e);
            notifyError(forUrl);
        }
    }

    /**
     * Runs the upload on the calling thread, without the executor. A caller that gets true from
     * enqueueListener returns at once and hears the outcome of the running transfer.
     */
    public void putFileAsync(String url, File file, TransferListener transferListener) {
        boolean inProgress = enqueueListener(url, transferListener);
        if (inProgress) {
            return;
        }
        runSafely(url, () -> {
            return putFileTask(url, file);
        });
    }

    /**
     * Parses bosClientKey into bucket and cacheName, and throws RuntimeException for unsupported
     * keys.
     */
    public static StorageHolder<BaiduStorage> create(String bosClientKey) {
        return new StorageHolder<BaiduStorage>(new BaiduStorage(), bosClientKey);
    }

    @Override
    public void uploadFile(String url, File file, TransferListener transferListener) {
        // Enqueueing first means a duplicate request for a URL already in progress only attaches
        // its listener.
        boolean inProgress = enqueueListener(url, transferListener);
        if (inProgress) {
            return;
        }
        // The caller returns immediately, and the upload and its notifications happen on a pool
        // thread.
        executor.execute(new Runnable() {
            private Object uploadTask(String url, File file) throws StorageException {
                putObject(url, file);
                return null;
            }

            @Override
            public void run() {
                // 捕获 所有异常，且报错
                runSafely(url, () -> {
                    return uploadTask(url, file);
                });
            }
        });
    }

    @Override
    public void downloadFile(String forUrl, File outFile, TransferListener transferListener) {
        boolean inProgress = enqueueListener(forUrl, transferListener);
        if (inProgress) {
            return;
        }
        executor.execute(new Runnable() {
            private Object downloadFileTask(String forUrl, File outFile) throws StorageException {
                downloadToFile(forUrl, outFile);
                return null;
            }

            @Override
            public void run() {
                // 捕获 所有异常，且报错
                runSafely(forUrl, () -> {
                    return downloadFileTask(forUrl, outFile);
                });
            }
        });
    }

    @Override
    public void uploadUri(String url, Uri uri, TransferListener transferListener) {
        // The content is copied synchronously, on the calling thread, into a file named by the
        // current time under the uploadTemp directory. The copy is then uploaded through
        // putFileAsync.
        File tempFile = new File(JsonCache.getDir(CommonApi.getInstance().getContext(), "uploadTemp"), System.currentTimeMillis() + ".temp");
        JsonCache.copyUriToFile(uri, tempFile);
        putFileAsync(url, tempFile, transferListener);
    }


    @Override
    protected void createClient(String accessKeyId, String secretAccessKey, String sessionToken) {
        BosClientConfiguration config = new BosClientConfiguration();
        config.setEndpoint(endpoint);
        // Both client builders use HTTPS and the same endpoint. Only this one attaches session
        // credentials.
        config.setProtocol(Protocol.HTTPS);
        config.setCredentials(new DefaultBceSessionCredentials(accessKeyId, secretAccessKey,
                sessionToken));

        client = new BosClient(config);
    }

    @Override
    protected void createAnonymousClient() {
        BosClientConfiguration config = new BosClientConfiguration();
        config.setEndpoint(endpoint);
        config.setProtocol(Protocol.HTTPS);

        client = new BosClient(config);
    }

    @Override
    protected String getTokenCacheKey() {
        return LocalStore.LOCAL_PATH + cacheName;
    }
}
