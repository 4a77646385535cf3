/*
 * Serializable outcome of a payment: a SUCCESS or FAILED status with a numeric code, an optional
 * message, a trade number and a receipt.
 */
package com.lordavia.opensdk.core.pay.dto;

import java.io.Serializable;

/**
 * 统一支付返回的结果
 */
public class PayResult implements Serializable {
    private static final long serialVersionUID = 1L;
    public enum ResultStatus {
        SUCCESS, FAILED,
    }
    private ResultStatus status;
    private int code;
    private String tradeNo;
    private String receipt;
    private String message;

    /**
     * Derives the code from the status: SUCCESS gives 1000 and FAILED gives 1001; message, trade
     * number and receipt stay null.
     */
    public PayResult(ResultStatus status) {
        if(status == ResultStatus.SUCCESS) {
            this.code = 1000;
        } else {
            this.code = 1001;
        }
        this.status = status;
    }

    /**
     * Takes the code as given, such as 1002, which PayFlowController's failure handling checks
     * for.
     */
    public PayResult(ResultStatus status, int code, String message) {
        this.status = status;
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getMessage() {
        return message;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Changes only the status; a result built as FAILED with code 1001 keeps code 1001 after being
     * set to SUCCESS.
     */
    public void setResult(ResultStatus success) {
        this.status = success;
    }
}
