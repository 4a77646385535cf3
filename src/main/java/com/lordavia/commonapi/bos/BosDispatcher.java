/*
 * Routes each transfer to the storage backend registered for the URL's longest matching prefix,
 * found through CloudStorageRegistry, and passes the caller's listener along unchanged. When no
 * backend matches, the listener gets a single onError instead of a thrown exception, so callers
 * learn of every failure through the listener alone. The single dispatcher is created lazily by
 * the synchronized getInstance.
 */
package com.lordavia.commonapi.bos;

import android.net.Uri;

import com.lordavia.commonapi.cloudstorage.StorageException;

import java.io.File;

// 多厂商的服务商管理
public class BosDispatcher implements BosTransfer {

    private static BosTransfer instance;

    private BosDispatcher() {
    }

    /**
     * Throws instead of returning null so each transfer method can share one catch that reports
     * the miss to the listener.
     */
    private BosTransfer resolveStorage(String url) throws StorageException {
        BosTransfer storage = CloudStorageRegistry.findStorage(url);
        if (storage == null) {
            throw new StorageException("not support url：" + url);
        }
        return storage;
    }

    public static synchronized BosTransfer getInstance() {
        if (instance == null) {
            instance = new BosDispatcher();
        }
        return instance;
    }

    @Override
    public void uploadFile(String url, File file, TransferListener transferListener) {
        try {
            BosTransfer storage = resolveStorage(url);
            storage.uploadFile(url, file, transferListener);
        } catch (StorageException e) {
            transferListener.onError();
        }
    }

    @Override
    public void downloadFile(String url, File outFile, TransferListener transferListener) {
        try {
            BosTransfer storage = resolveStorage(url);
            storage.downloadFile(url, outFile, transferListener);
        } catch (StorageException e) {
            transferListener.onError();
        }
    }

    @Override
    public void uploadUri(String url, Uri uri, TransferListener transferListener) {
        try {
            BosTransfer storage = resolveStorage(url);
            storage.uploadUri(url, uri, transferListener);
        } catch (StorageException e) {
            transferListener.onError();
        }
    }
}
