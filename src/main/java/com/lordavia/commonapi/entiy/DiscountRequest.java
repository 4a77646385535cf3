/*
 * The fields are private with only setters, so the body is read by reflection when it is turned
 * into JSON.
 */
package com.lordavia.commonapi.entiy;

/**
 * JSON body of user_get_discount. record is the time of the request in epoch milliseconds.
 */
public class DiscountRequest {
    private boolean vip;
    private String vipExpire;
    private String repTiming;
    private long record;

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public void setVipExpire(String vipExpire) {
        this.vipExpire = vipExpire;
    }

    public void setRepTiming(String repTiming) {
        this.repTiming = repTiming;
    }

    /**
     * Takes no argument and stamps the current clock, so it belongs just before the request is
     * sent.
     */
    public void setRecord() {
        this.record = System.currentTimeMillis();
    }
}
