package com.huawei.hms.iap.entity;

/** Stand-in for HMS IAP (billing SDK, not served by a registry):  the consumed purchase. */
public class ConsumeOwnedPurchaseResult {
    /**
     * Only the data is kept; HMS IAP's result also carries its signature.
     */
    private final String consumePurchaseData;

    public ConsumeOwnedPurchaseResult(String consumePurchaseData) {
        this.consumePurchaseData = consumePurchaseData;
    }

    public String getConsumePurchaseData() {
        return consumePurchaseData;
    }
}
