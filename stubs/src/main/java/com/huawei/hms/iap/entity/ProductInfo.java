package com.huawei.hms.iap.entity;

/** Stand-in for HMS IAP (billing SDK, not served by a registry):  a product of the store's catalog. */
public class ProductInfo {
    private final String productId;
    private final String currency;
    private final long microsPrice;
    private final long originalMicroPrice;

    public ProductInfo(String productId, String currency, long microsPrice, long originalMicroPrice) {
        this.productId = productId;
        this.currency = currency;
        this.microsPrice = microsPrice;
        this.originalMicroPrice = originalMicroPrice;
    }

    public String getProductId() {
        return productId;
    }

    public String getCurrency() {
        return currency;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public long getOriginalMicroPrice() {
        return originalMicroPrice;
    }
}
