/*
 * Stand-in for the GroMore mediation manager of a loaded ad: the stand-in's ads are express
 * (rendered) ads, and destroy releases nothing.
 */
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationNativeManager {
    public boolean isExpress() {
        return true;
    }

    public void destroy() {
    }
}
