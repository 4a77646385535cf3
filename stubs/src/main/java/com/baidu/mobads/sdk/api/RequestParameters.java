/*
 * Stand-in for the Baidu Mobads request parameters, passed to GroMore as an extra.
 */
package com.baidu.mobads.sdk.api;

public class RequestParameters {
    public static class Builder {
        /**
         * The policy is ignored; build holds nothing.
         */
        public Builder downloadAppConfirmPolicy(int policy) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
