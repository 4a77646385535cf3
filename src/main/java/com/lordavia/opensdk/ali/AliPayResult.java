/*
 * Holds the status code and memo picked out of Alipay's raw result map, which are read back
 * through plain getters.
 */
package com.lordavia.opensdk.ali;

import java.util.Map;

/**
 * The answer of PayTask.payV2: resultStatus ("9000" = paid) and memo.
 */
public class AliPayResult {
    private final String resultCode;
    private final String memo;

    public AliPayResult(Map<String, String> rawResult) {
        // A null map, or a missing key, leaves the matching field null, so callers comparing
        // against the paid status have to allow for null.
        resultCode = rawResult == null ? null : rawResult.get("resultStatus");
        memo = rawResult == null ? null : rawResult.get("memo");
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getMemo() {
        return memo;
    }
}
