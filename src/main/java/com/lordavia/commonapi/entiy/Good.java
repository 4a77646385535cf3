/*
 * Builds one goods entry: setGoods takes a GoodId wrapping the product id, and setGoods_count sets
 * the quantity, which stays 0 if never set.
 */
package com.lordavia.commonapi.entiy;

/**
 * One entry of the "goods" form field: {"goods":{"id":...},"goods_count":1}.
 */
public class Good {
    private GoodId goods;
    private int goods_count;

    public void setGoods(GoodId goods) {
        this.goods = goods;
    }

    public void setGoods_count(int goods_count) {
        this.goods_count = goods_count;
    }

    public static class GoodId {
        private String id;

        public void setId(String id) {
            this.id = id;
        }
    }
}
