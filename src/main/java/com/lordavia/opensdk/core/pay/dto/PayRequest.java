/*
 * Holds a title and description, settable after construction, and a ProductType named channel that
 * the constructor fixes.
 */
package com.lordavia.opensdk.core.pay.dto;

import com.lordavia.opensdk.core.pay.PayService;

public class PayRequest {
    /**
     * Package-private, so other dto classes can set these directly as well as through the setters.
     */
    String title;
    String description;
    private final PayService.ProductType channel;

    public PayRequest(PayService.ProductType channel) {
        this.channel = channel;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public PayService.ProductType getChannel() {
        return channel;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
