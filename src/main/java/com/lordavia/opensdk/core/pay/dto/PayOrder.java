/*
 * Serializable order passed from an order query to a payment service, carrying an order number;
 * subclasses add a product id for purchases or a status for subscriptions.
 */
package com.lordavia.opensdk.core.pay.dto;

import java.io.Serializable;

/**
 * 统一支付订单。
 */
public class PayOrder implements Serializable {
    private static final long serialVersionUID = 1L;
    private String orderNo;

    /**
     * Always yields a PurchaseOrder, with no order number set.
     */
    public static PayOrder.PurchaseOrder create() {
        return new PayOrder.PurchaseOrder();
    }

    public String getOrderNo() {
        return orderNo;
    }

    public PayOrder setOrderNo(String orderNo) {
        this.orderNo = orderNo;
        return this;
    }

    /**
     * 购买商品的订单
     */
    public static class PurchaseOrder extends PayOrder {
        private static final long serialVersionUID = 1L;
        private String productId;

        public String getProductId() {
            return productId;
        }

        public PurchaseOrder setProductId(String productId) {
            this.productId = productId;
            return this;
        }
    }

    /**
     * 订阅类订单
     */
    public static class SignedOrder extends PayOrder {
        private static final long serialVersionUID = 1L;
        /**
         * PayFlowController compares this with "signed" and skips payment when it matches.
         */
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
