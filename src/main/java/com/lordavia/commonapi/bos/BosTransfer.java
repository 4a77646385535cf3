/*
 * Contract shared by the dispatcher and every backend: transfers start asynchronously and report
 * through TransferListener, with progress as a 0–100 percentage and an ending of onComplete or
 * onError, while StorageTask wraps one synchronous step that may fail with StorageException.
 */
package com.lordavia.commonapi.bos;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.lordavia.commonapi.cloudstorage.StorageException;

import java.io.File;

/**
 * 云存储的业务接口
 */
public interface BosTransfer {
    // 异步处理 事件通知
    interface TransferListener {
        void onProgress(int progress); //回调进度 0-100

        void onComplete();

        void onError();
    }

    void uploadFile(String url, File file, TransferListener transferListener);

    /**
     * 下载文件到 outFile
     */
    void downloadFile(String url, File outFile, TransferListener transferListener);

    void uploadUri(String url, Uri uri, TransferListener transferListener);

    // 同步执行
    public interface StorageTask<E> {
        @Nullable
        E run() throws StorageException;
    }
}
