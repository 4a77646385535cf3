/*
 * Holds three credential strings with value equality: equals and hashCode both use accessKeyId,
 * secretAccessKey and sessionToken, so two tokens with the same three values are interchangeable
 * as keys in sets and maps.
 */
package com.lordavia.commonapi.entiy;

import java.io.Serializable;
import java.util.Objects;

/**
 * Temporary storage credentials. An empty token stands for anonymous https storage.
 */
public class BaiduToken implements Serializable {
    private String accessKeyId;
    private String secretAccessKey;
    private String sessionToken;

    /**
     * There are no setters, so the fields are filled only by reflection, such as a JSON
     * deserializer, after this no-argument constructor runs.
     */
    public BaiduToken() {
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaiduToken)) return false;
        BaiduToken that = (BaiduToken) o;
        return Objects.equals(accessKeyId, that.accessKeyId)
                && Objects.equals(secretAccessKey, that.secretAccessKey)
                && Objects.equals(sessionToken, that.sessionToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessKeyId, secretAccessKey, sessionToken);
    }
}
