/*
 * Stand-in for the Tencent GDT SDK's download confirm policy.
 */
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    NOConfirm
}
