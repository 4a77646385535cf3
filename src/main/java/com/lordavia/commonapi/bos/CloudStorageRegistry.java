/*
 * Maps registered URL prefixes to storage backends, with the backend type chosen from the key's
 * scheme. findStorage resolves a full object URL to the backend of the longest registered prefix
 * it starts with. Both methods synchronize on the class, so registration and lookup may run on
 * different threads.
 */
package com.lordavia.commonapi.bos;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lordavia.commonapi.cloudstorage.BaseCloudStorage;
import com.lordavia.commonapi.cloudstorage.baidubos.BaiduStorage;
import com.lordavia.commonapi.cloudstorage.huaweiobs.HuaweiStorage;
import com.lordavia.commonapi.cloudstorage.huaweiobs.HuaweiStorageFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 按 url 前缀注册并查找云存储实现
 */
public class CloudStorageRegistry {
    private static final Map<String, BosTransfer> registry = new HashMap<>();

    public static synchronized void registerStorage(String url) {

        BaseCloudStorage baseCloudStorage = null;
        if (url.startsWith("baidu://")) {
            baseCloudStorage = BaiduStorage.create(url).getStorage();
        } else if (url.startsWith("huawei://")) {
            baseCloudStorage = HuaweiStorage.create(url).getStorage();
        } else if (url.startsWith("https")) {
            baseCloudStorage = HuaweiStorageFactory.create(url).getStorage();
        }

        registry.put(url, baseCloudStorage);
    }

    @Nullable
    public static synchronized BosTransfer findStorage(String forUrl) {
        Set<String> keys = registry.keySet();
        String key = "";
        // 保证查找到最长的匹配
        for (String k : keys) {
            if (forUrl.startsWith(k) && k.length() > key.length()) {
                key = k;
            }
        }
        // An empty key means no prefix matched.
        if (!TextUtils.isEmpty(key)) {
            return registry.get(key);
        }
        return null;
    }
}
