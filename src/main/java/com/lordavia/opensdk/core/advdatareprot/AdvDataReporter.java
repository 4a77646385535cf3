/*
 * Start and stop contract that AdvDataReportProxy forwards to its delegate.
 */
package com.lordavia.opensdk.core.advdatareprot;

public interface AdvDataReporter {
    /**
     * 开始统计
     */
    void start();

    /**
     * 结束统计
     */
    @java.lang.Deprecated
    void stop();
}
