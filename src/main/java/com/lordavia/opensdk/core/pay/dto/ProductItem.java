/*
 * Carries one product's id, currency and current and original prices as mutable fields filled
 * through setters.
 */
package com.lordavia.opensdk.core.pay.dto;

/**
 * A store product with its display prices, as queried from the Huawei channel.
 */
public class ProductItem {
    private String productId;
    private String currency;
    private String price;
    /**
     * Prices are stored as display strings; nothing here parses, compares or formats them.
     */
    private String originalPrice;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * The price unit shown beside the price: the currency.
     */
    public String getUnit() {
        // The currency has no getter of its own and is read back only through this method.
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }
}
