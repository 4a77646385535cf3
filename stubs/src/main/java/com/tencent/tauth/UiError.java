package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's (com.tencent.tauth, not served by a registry) error of an answer.
 */
public class UiError {
    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
