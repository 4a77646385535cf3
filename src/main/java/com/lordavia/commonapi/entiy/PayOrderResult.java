/*
 * Read-only server answer: any pay_result other than 0 means not paid, and reason carries its
 * text.
 */
package com.lordavia.commonapi.entiy;

/**
 * pay_result 0 means paid.
 */
public class PayOrderResult {
    private int pay_result;
    private String reason;

    public int getPay_result() {
        return pay_result;
    }

    public String getReason() {
        return reason;
    }
}
