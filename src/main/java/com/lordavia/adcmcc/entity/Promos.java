/*
 * Read-only data for one promo: ids, ad and target URLs, creative type and notification title,
 * filled on deserialization.
 */
package com.lordavia.adcmcc.entity;

/**
 * One CMCC promo as PromoPush delivers it.
 */
public class Promos {
    private String rzzzid;
    private String contactId;
    private String adUrl;
    private String actId;
    private String goUrl;
    /**
     * Held as Object, so whatever JSON value arrives is kept without a fixed type.
     */
    private Object creativeType;
    private String notifyTitle;

    public String getRzzzid() {
        return rzzzid;
    }

    public String getContactId() {
        return contactId;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public String getActId() {
        return actId;
    }

    public String getGoUrl() {
        return goUrl;
    }

    public Object getCreativeType() {
        return creativeType;
    }

    public String getNotifyTitle() {
        return notifyTitle;
    }
}
