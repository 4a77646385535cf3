/*
 * Describes one purchasable VIP product as parsed from the server, plus three show* strings that
 * the client fills in for display. Identity rests on commodity_id alone: equals and hashCode both
 * use it, so two instances with different prices but the same id are equal and collapse into one
 * entry in a HashSet or as a map key. Serializable lets product lists be written to files through
 * JsonCache.writeObject.
 */
package com.lordavia.commonapi.entiy;

import java.io.Serializable;
import java.util.Objects;

/**
 * A VIP product. Prices are in cents, validity_period in days. The show* fields are set on the
 * client for display.
 */
public class VipPrice implements Serializable {
    private String commodity_id;
    private String huawei_product_id;
    private String name;
    /**
     * An int count of cents, so 1990 means 19.90.
     */
    private int price;
    private int original_price;
    private double preferential;
    private int validity_period;
    private int validity_period_by_month;
    private boolean is_subscription;
    private boolean is_promotion;
    private boolean is_promotion_restrict;
    private String showPrice;
    private String showUnit;
    private String showOriginalPrice;

    public String getCommodity_id() {
        return commodity_id;
    }

    public String getHuawei_product_id() {
        return huawei_product_id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public int getOriginal_price() {
        return original_price;
    }

    public double getPreferential() {
        return preferential;
    }

    public int getValidity_period() {
        return validity_period;
    }

    public int getValidity_period_by_month() {
        return validity_period_by_month;
    }

    public boolean isIs_subscription() {
        return is_subscription;
    }

    public boolean isIs_promotion() {
        return is_promotion;
    }

    public boolean isIs_promotion_restrict() {
        return is_promotion_restrict;
    }

    /**
     * The only server field with a setter, so the client may change it after parsing.
     */
    public void setIs_promotion_restrict(boolean is_promotion_restrict) {
        this.is_promotion_restrict = is_promotion_restrict;
    }

    public String getShowPrice() {
        return showPrice;
    }

    public void setShowPrice(String showPrice) {
        this.showPrice = showPrice;
    }

    public String getShowUnit() {
        return showUnit;
    }

    public void setShowUnit(String showUnit) {
        this.showUnit = showUnit;
    }

    public String getShowOriginalPrice() {
        return showOriginalPrice;
    }

    public void setShowOriginalPrice(String showOriginalPrice) {
        this.showOriginalPrice = showOriginalPrice;
    }

    /**
     * One product per commodity id.
     */
    @Override
    public boolean equals(Object o) {
        // Objects.equals treats two null ids as equal, so products lacking an id all match one
        // another, and instanceof lets a subclass instance match too.
        return o instanceof VipPrice && Objects.equals(commodity_id, ((VipPrice) o).commodity_id);
    }

    @Override
    public int hashCode() {
        // Must stay in step with equals; a null id hashes to 0.
        return Objects.hashCode(commodity_id);
    }
}
