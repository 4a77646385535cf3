/*
 * Process-wide proxy for AdvDataReporter. getInstance lazily creates one shared object, and start
 * and stop forward to the delegate when one is set; otherwise they do nothing.
 */
package com.lordavia.opensdk.core.advdatareprot;

public class AdvDataReportProxy implements AdvDataReporter {

    private static AdvDataReportProxy instance = null;
    /**
     * May be null; each forwarding method checks it before calling.
     */
    private AdvDataReporter delegate;

    private AdvDataReportProxy() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AdvDataReportProxy getInstance() {
        if (instance == null) {
            instance = new AdvDataReportProxy();
        }
        return instance;
    }

    @Override
    public void start() {
        if (delegate == null) return;
        delegate.start();
    }

    @Override
    public void stop() {
        if (delegate == null) return;
        delegate.stop();
    }
}
