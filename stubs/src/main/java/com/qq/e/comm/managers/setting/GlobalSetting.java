/*
 * Stand-in for the Tencent GDT SDK's global settings (used through GroMore mediation): keeps the
 * flag; the stand-in collects nothing.
 */
package com.qq.e.comm.managers.setting;

public class GlobalSetting {
    private static boolean collectAppInstallStatus = true;

    public static void setEnableCollectAppInstallStatus(boolean enable) {
        collectAppInstallStatus = enable;
    }
}
