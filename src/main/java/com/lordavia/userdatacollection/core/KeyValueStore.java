/*
 * Minimal typed key-value storage contract: setters and default-taking getters for boolean, string
 * and long values, plus a check for whether a key exists.
 */
package com.lordavia.userdatacollection.core;

/**
 * Key-Value存储接口
 * <p>
 * 定义了项目对存储的基本要求
 */
public interface KeyValueStore {
    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void putLong(String key, long value);

    boolean getBoolean(String key, boolean defValue);

    String getString(String key, String defValue);

    long getLong(String key, long defValue);

    boolean contains(String key);
}
