/*
 * Maps the token reply into a nested AccessToken whose snake_case field name matches its JSON key.
 * There are only getters, so values come from deserialization alone.
 */
package com.lordavia.commonapi.entiy;

/**
 * {data: {access_token, expiresAt}}; expiresAt is in epoch seconds.
 */
public class ToutiaoAccessResult {
    private AccessToken data;

    public AccessToken getData() {
        return data;
    }

    public static class AccessToken {
        private String access_token;
        private long expiresAt;

        public String getAccess_token() {
            return access_token;
        }

        public long getExpiresAt() {
            return expiresAt;
        }
    }
}
