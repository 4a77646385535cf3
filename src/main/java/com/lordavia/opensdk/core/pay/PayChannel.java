/*
 * Bundles a payment service, its order requester and a slot number into one channel tagged with a
 * PayType. The builder picks the type from the service's runtime class. setPayment must therefore
 * run before setSlot or setConfig, which write into the channel it creates, and build returns that
 * channel.
 */
package com.lordavia.opensdk.core.pay;

/**
 * 一个支付渠道，中间包含所有支付需要的组件。
 * 通过一个builder进行创建。
 */
public class PayChannel {
    private PayType type;
    private PayService.OrderRequester config;
    private BasePayService payment;
    /**
     * Passed to queryOrder by PayFlowController; stays 1 unless setSlot changes it.
     */
    private int slot = 1;


    public Boolean isSupported(PayService.ProductType product) {
        return payment.isProductSupported(product);
    }

    /**
     * False only when setConfig was never called or was given null.
     */
    protected Boolean hasConfig() {
        if (config == null) {
            return false;
        }
        return true;
    }

    protected PayType getType() {
        return type;
    }

    public int getSlot() {
        return slot;
    }

    protected PayService.OrderRequester getConfig() {
        return config;
    }

    protected BasePayService getPayment() {
        return payment;
    }

    public enum PayType {
        WECHAT_PAY, ALI_PAY, HUAWEI_PAY, GOOGLE_PAY
    }

    private PayChannel(PayType type) {
        this.type = type;
    }

    public static class PayChannelBuilder<T extends BasePayService> {
        private PayChannel channel;

        /**
         * 不同的服务类型赋值不同的type。
         */
        public PayChannelBuilder<T> setPayment(T payment) {
            // Wechat, Huawei and Zhifubao services map to WECHAT_PAY, HUAWEI_PAY and ALI_PAY; each
            // matching call creates a fresh channel, dropping any slot or config set before it.
            if (payment instanceof WechatPayService) {
                channel = new PayChannel(PayType.WECHAT_PAY);
            } else if (payment instanceof HuaweiPayService) {
                channel = new PayChannel(PayType.HUAWEI_PAY);
            } else if (payment instanceof ZhifubaoPayService) {
                channel = new PayChannel(PayType.ALI_PAY);
            }
            channel.payment = payment;
            return this;
        }

        public PayChannel build() {
            return channel;
        }

        /**
         * 设置这个支付通道的槽，默认为1
         */
        public PayChannelBuilder<T> setSlot(int slot) {
            channel.slot = slot;
            return this;
        }

        public PayChannelBuilder<T> setConfig(PayService.OrderRequester config) {
            channel.config = config;
            return this;
        }
    }
}
