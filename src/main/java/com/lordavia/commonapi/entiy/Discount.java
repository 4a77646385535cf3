/*
 * Holds one discount offer as received, plus times set on the client: the expiry, when the offer
 * was opened and when it was fetched. Event nests the offer's timing, its display text in
 * EventContent and its VIP products. Event and EventContent are Serializable too, so a Discount
 * with them set can be serialized whole.
 */
package com.lordavia.commonapi.entiy;

import java.io.Serializable;

/**
 * A discount offer. expireDate is in epoch milliseconds; openDiscountTime and lastGetTime are set
 * on the client.
 */
public class Discount implements Serializable {
    private String id;
    /**
     * hasDiscounts and expireDate have setters, so the client can switch an offer off or move its
     * expiry without a new fetch.
     */
    private boolean hasDiscounts;
    private long expireDate;
    private long openDiscountTime;
    private long lastGetTime;
    private Event event;

    public String getId() {
        return id;
    }

    public boolean isHasDiscounts() {
        return hasDiscounts;
    }

    public void setHasDiscounts(boolean hasDiscounts) {
        this.hasDiscounts = hasDiscounts;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public void setOpenDiscountTime(long openDiscountTime) {
        this.openDiscountTime = openDiscountTime;
    }

    public long getLastGetTime() {
        return lastGetTime;
    }

    public void setLastGetTime(long lastGetTime) {
        this.lastGetTime = lastGetTime;
    }

    public Event getEvent() {
        return event;
    }

    /**
     * total_time -1 means no time limit; interval is in seconds.
     */
    public static class Event implements Serializable {
        /**
         * Example: total_time -1 with interval 60 is an offer with no time limit whose interval is
         * 60 seconds, one minute.
         */
        private long total_time;
        private long interval;
        private EventContent eventContent;
        private VipProducts vipProducts;

        public long getTotal_time() {
            return total_time;
        }

        public long getInterval() {
            return interval;
        }

        public EventContent getEventContent() {
            return eventContent;
        }

        public VipProducts getVipProducts() {
            return vipProducts;
        }
    }

    public static class EventContent implements Serializable {
        private String title;
        private String product_name;
        /**
         * Prices are kept as the strings received, so they are shown as given and never parsed or
         * rounded here.
         */
        private String original_price;
        private String discount_price;

        public String getTitle() {
            return title;
        }

        public String getProduct_name() {
            return product_name;
        }

        public String getOriginal_price() {
            return original_price;
        }

        public String getDiscount_price() {
            return discount_price;
        }
    }
}
