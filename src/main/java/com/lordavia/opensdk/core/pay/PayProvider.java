package com.lordavia.opensdk.core.pay;

/**
 * The name under which an HMS implementation, whose own simple name is HuaweiPayService, takes on
 * this package's HuaweiPayService.
 */
public interface PayProvider extends HuaweiPayService {
}
