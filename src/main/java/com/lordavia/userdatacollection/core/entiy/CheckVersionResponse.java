/*
 * Holds the data object of a privacy-policy version check answer in a public field.
 */
package com.lordavia.userdatacollection.core.entiy;

/**
 * The answer of v2/privacy-policy/check_version.
 */
public class CheckVersionResponse {
    public UpdateData data;
}
