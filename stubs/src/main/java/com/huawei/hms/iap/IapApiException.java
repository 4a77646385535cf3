package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

/** Stand-in for HMS IAP (billing SDK, not served by a registry): a refused IAP call. */
public class IapApiException extends Exception {
    private final Status status;

    public IapApiException(Status status) {
        super(status.getStatusMessage());
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }

    public Status getStatus() {
        return status;
    }
}
