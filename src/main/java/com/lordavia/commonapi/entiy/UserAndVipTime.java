/*
 * Wraps the login payload, and getUser is null when the reply lacks a user object.
 */
package com.lordavia.commonapi.entiy;

/**
 * Login payload: {"user": User2}.
 */
public class UserAndVipTime {
    private User2 user;

    public User2 getUser() {
        return user;
    }
}
