/*
 * Enum of the sign-in kinds reported to analytics; UNDEFINED comes first, so its ordinal is 0.
 */
package com.lordavia.analyze;

/**
 * How a user signed in, as reported to analytics.
 */
public enum UserProfile {
    UNDEFINED, OPEN_QQ, OPEN_WEIXIN, OPEN_ALIPAY, PHONE_NO, EMAIL
}
