/*
 * Wraps the product list reply; the list is null when vip_products is absent.
 */
package com.lordavia.commonapi.entiy;

import java.io.Serializable;
import java.util.List;

public class VipProducts implements Serializable {
    private List<VipPrice> vip_products;

    public List<VipPrice> getVip_products() {
        return vip_products;
    }
}
