/*
 * Read-only holder of one field, out_trade_no, filled by reflection.
 */
package com.lordavia.commonapi.entiy;

public class HuaweiPayOrderInfo {
    private String out_trade_no;

    public String getOut_trade_no() {
        return out_trade_no;
    }
}
