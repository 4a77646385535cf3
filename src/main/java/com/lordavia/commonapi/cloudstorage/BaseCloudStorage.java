/*
 * Holds the state and plumbing shared by storage backends. StorageHolder fills storageKey, bucket
 * and cacheName from the registration key, and token refresh hands credentials to the subclass's
 * createClient. A per-URL listener table lets concurrent requests for the same URL share one
 * transfer. enqueueListener begins each transfer, and only the caller that gets false starts the
 * work. notifyComplete or notifyError then fires every queued listener and clears that URL's
 * entries.
 */
package com.lordavia.commonapi.cloudstorage;

import android.os.Build;
import android.text.TextUtils;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.bos.BosTransfer;
import com.lordavia.commonapi.entiy.BaiduToken;
import com.lordavia.commonapi.entiy.CommonAPIConfig;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseCloudStorage implements BosTransfer {
    /**
     * When true, refreshToken builds a client without credentials and skips both the token cache
     * and the token observable.
     */
    protected boolean anonymous = false;
    /**
     * The full registration key, also used to look up a token observable in the app config's map.
     */
    protected String storageKey;
    protected String bucket;
    /**
     * The bucket-and-path part of the key with slashes turned into underscores. BaiduStorage uses
     * it to name its token cache entry.
     */
    protected String cacheName;
    protected String endpoint;
    /**
     * The last applied credentials. New ones are compared against it so that an unchanged token
     * does not rebuild the client.
     */
    private BaiduToken token;
    private final Object lock = new Object();
    /**
     * Keyed by the full transfer URL. Both maps are read and written only while holding lock.
     */
    private final Map<String, List<TransferListener>> listeners = new HashMap<>();
    private final Map<String, Boolean> inProgress = new HashMap<>();

    /**
     * Used by BaiduStorage's retry logic, where 1 means no retry has happened yet in the current
     * call.
     */
    protected int retryCount = 1;
    public static class StorageHolder<T extends BaseCloudStorage> {
        T storage;

        public StorageHolder(T target, String bosClientKey) {
            this.storage = target;
            parseStorageKey(bosClientKey);
        }

        private void parseStorageKey(String bosClientKey) {
            String startFragment;

            if (bosClientKey.startsWith("huawei://")) {
                startFragment = bosClientKey.replace("huawei://", "");
                storage.storageKey = bosClientKey;
            } else if (bosClientKey.startsWith("baidu://")) {
                startFragment = bosClientKey.replace("baidu://", "");
                storage.storageKey = bosClientKey;
            } else if (bosClientKey.startsWith("https")) {
                storage.storageKey = bosClientKey;
                return;
            } else {
                throw new RuntimeException(storage.getClass().getName() + " Note Support bosClientKey:" + bosClientKey);
            }

            int slash = startFragment.indexOf('/');

            if (slash == -1) {
                throw new RuntimeException("非法的bucket名：" + bosClientKey);
            }
            storage.bucket = startFragment.substring(0, slash);
            storage.cacheName = startFragment.replace("/", "_");
        }

        public T getStorage() {
            return storage;
        }
    }

    /**
     * Rebuilds the client only for a non-null token that differs by equals from the current one.
     * The field must be assigned first because createClient reads the new token's credentials from
     * it.
     */
    private void updateToken(BaiduToken baiduToken) {
        if ((baiduToken != null && !baiduToken.equals(token))) {
            this.token = baiduToken;
            createClient(token.getAccessKeyId(), token.getSecretAccessKey(),
                    token.getSessionToken());
        }
    }

    /**
     * Ignores its argument. The signature exists only to fit computeIfAbsent's mapping function.
     */
    private static List newListenerList(String k) {
        return new ArrayList();
    }

    /**
     * @param transferListener 监听者 能识别同一个云存储下的任务
     * @return 如果已经在进行传输中 则返回true，否则返回false
     */
    protected boolean enqueueListener(String url, TransferListener transferListener) {
        synchronized (lock) {
            Boolean urlInProgress = inProgress.get(url);
            List<TransferListener> transferListeners = new ArrayList<>();
            // computeIfAbsent needs API 24, so older devices take the explicit get-then-put
            // branch. Both branches leave a list stored under url.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                listeners.computeIfAbsent(url, BaseCloudStorage::newListenerList);
            } else {
                if (listeners.get(url) == null) {
                    listeners.put(url, transferListeners);
                }
            }
            transferListeners = listeners.get(url);
            // A null listener is accepted and simply not queued, but the URL is still marked in
            // progress.
            if (transferListener != null) {
                transferListeners.add(transferListener);
            }

            // The first caller for a URL gets false and must start the transfer. Later callers
            // only wait on the shared outcome until notifyComplete or notifyError clears the flag.
            if (urlInProgress != null && urlInProgress) {
                return true;
            } else {
                inProgress.put(url, true);
                return false;
            }
        }
    }

    /**
     * Prefers an observable configured for this exact storageKey. An https key without one gets a
     * single empty token. Any other key without one ends in a RuntimeException.
     */
    protected Observable<BaiduToken> createTokenObservable() {
        CommonAPIConfig.IGetAppBaseBosUrlObservable iGetAppBaseBosUrlObservable = CommonApi.getInstance().getConfig().getAppBaseBosUrlMap().get(storageKey);
        if (iGetAppBaseBosUrlObservable != null) {
            return iGetAppBaseBosUrlObservable.getObservable();
        } else {
            if (storageKey.startsWith("https")) {
                return Observable.create(new ObservableOnSubscribe<BaiduToken>() {
                    @Override
                    public void subscribe(ObservableEmitter<BaiduToken> emitter) throws Exception {
                        emitter.onNext(new BaiduToken()); // 发出一个空的 token
                        emitter.onComplete();
                    }
                });
            }
        }

        throw new RuntimeException("没有找到APIConfig 配置的 Observable<BaiduToken>，无法云存储，请正确配置！");
    }

    /**
     * Synchronized on the instance, so concurrent transfers refresh one at a time. A cached token
     * is applied at once. Otherwise the subscriber caches and applies the token when it is
     * emitted, which may be after this method returns. Observable errors are only logged, so the
     * client stays as it was.
     */
    protected synchronized void refreshToken() {
        if (anonymous) {
            createAnonymousClient();
            return;
        }
        BaiduToken cacheData = JsonCache.readObject(getTokenCacheKey(), BaiduToken.class);
        if (cacheData != null) {
            updateToken(cacheData);
        } else {
            Observable<BaiduToken> observable = createTokenObservable();
            observable.subscribe(new Observer<BaiduToken>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(BaiduToken baiduToken) {
                    Logger.info("getBaiduToken onNext");
                    if (baiduToken != null) {
                        // 缓存 token
                        JsonCache.saveObject(baiduToken, getTokenCacheKey());
                        updateToken(baiduToken);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Logger.error("getBaiduToken onError:", e);
                }

                @Override
                public void onComplete() {
                    Logger.info("getBaiduToken onComplete");
                }
            });
        }
    }

    /**
     * Every queued listener gets onComplete before the URL's entries are removed, so a later
     * request for the same URL starts a new transfer.
     */
    protected void notifyComplete(String url) {
        synchronized (lock) {
            List<TransferListener> transferListeners = listeners.get(url);
            if (transferListeners != null) {
                for (TransferListener transferListener :
                        transferListeners) {
                    transferListener.onComplete();
                }
            }
            listeners.remove(url);
            inProgress.remove(url);
        }
    }

    /**
     * Clears the URL's entries the same way notifyComplete does, but calls onError on each
     * listener.
     */
    protected void notifyError(String url) {
        synchronized (lock) {
            List<TransferListener> transferListeners = listeners.get(url);
            if (transferListeners != null) {
                for (TransferListener transferListener :
                        transferListeners) {
                    transferListener.onError();
                }
            }
            listeners.remove(url);
            inProgress.remove(url);
        }
    }

    /**
     * Leaves the entries in place because the transfer is still running.
     */
    protected void notifyProgress(String url, int progress) {
        synchronized (lock) {
            List<TransferListener> transferListeners = listeners.get(url);
            if (transferListeners != null) {
                for (TransferListener transferListener :
                        transferListeners) {
                    transferListener.onProgress(progress);
                }
            }
        }
    }

    /**
     * 去掉 url 的协议前缀和 bucket，得到对象 key
     */
    protected String toObjectKey(String forUrl) throws StorageException {
        String fragment = "";

        if (forUrl.startsWith("baidu://")) {
            fragment = forUrl.replace("baidu://", "");

        } else if (forUrl.startsWith("huawei://")) {
            fragment = forUrl.replace("huawei://", "");
        }


        if (!TextUtils.isEmpty(fragment)) {
            // The bucket is stripped only when the fragment starts with it. Otherwise the whole
            // fragment, minus one leading slash, becomes the key.
            if (fragment.startsWith(bucket)) {
                fragment = fragment.substring(bucket.length());
            }
            if (fragment.startsWith("/")) {
                fragment = fragment.replaceFirst("/", "");
            }
            if (!TextUtils.isEmpty(fragment)) {
                return fragment;
            }
        }

        throw new StorageException("not support url：" + forUrl);
    }


    /**
     * Called from updateToken with the new token's credentials. Implementations replace their
     * client here.
     */
    protected abstract void createClient(String accessKeyId, String secretAccessKey, String sessionToken);

    protected abstract void createAnonymousClient();

    /**
     * The token's cache location. BaiduStorage writes null here to force a fresh token after a
     * session error.
     */
    protected abstract String getTokenCacheKey();
}
