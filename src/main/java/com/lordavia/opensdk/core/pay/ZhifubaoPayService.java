/*
 * Zhifubao payment channel, adding nothing to BasePayService's operations.
 */
package com.lordavia.opensdk.core.pay;

public interface ZhifubaoPayService extends BasePayService {
}
