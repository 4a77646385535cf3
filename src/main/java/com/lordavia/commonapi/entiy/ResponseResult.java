/*
 * Holds the code, message and typed payload of a server reply, and defines three IOException
 * subclasses for a rejected app token, a rejected user token and a reply without its data
 * envelope. Because they extend IOException, they travel the same error path as network failures.
 * The fields have no setters or constructor, so only reflective filling, such as JSON parsing, can
 * set them.
 */
package com.lordavia.commonapi.entiy;

import java.io.IOException;

/**
 * The inner envelope {code, msg, data} of every Lordavia and config response.
 */
public class ResponseResult<T> {
    private int code;
    private String msg;
    /**
     * Typed by T so one envelope serves every payload, such as ResponseResult<UserAndVipTime> in
     * LoginActivity's login call.
     */
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    /**
     * Code 2222 or 3333, or no stored app token.
     */
    public static class InvalidAppTokenException extends IOException {
        public InvalidAppTokenException() {
            super("invalid app token");
        }
    }

    /**
     * Code 55555, or no stored user token.
     */
    public static class UserTokenException extends IOException {
        public UserTokenException() {
            super("invalid user token");
        }
    }

    /**
     * A response without the "data" envelope; errMsg is the server's message.
     */
    public static class InnerRequestException extends IOException {
        public InnerRequestException(String errMsg) {
            super(errMsg);
        }
    }
}
