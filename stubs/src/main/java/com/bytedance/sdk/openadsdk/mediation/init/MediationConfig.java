/*
 * Stand-in for the GroMore mediation init settings; the stand-in has no use for them.
 */
package com.bytedance.sdk.openadsdk.mediation.init;

public class MediationConfig {
    public static class Builder {
        /**
         * Setters ignore their values; GroMore's builder keeps them for SDK init.
         */
        public Builder setOpenAdnTest(boolean open) {
            return this;
        }

        public Builder setHttps(boolean https) {
            return this;
        }

        public Builder setSupportSplashZoomout(boolean support) {
            return this;
        }

        public Builder setSupportH265(boolean support) {
            return this;
        }

        public MediationConfig build() {
            return new MediationConfig();
        }
    }
}
