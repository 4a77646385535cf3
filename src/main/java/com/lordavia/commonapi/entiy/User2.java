/*
 * Carries the signed-in account's token, profile, VIP and subscription state. The e_ profile
 * fields, email, mobile and head_portrait have setters for local edits, while the token, VIP and
 * subscription fields are read-only. Serializable lets the object go to a file through
 * JsonCache.writeObject as well as into LocalStore as JSON. getHeadImgLocalName ties an avatar
 * file to both the user and the image key, so a new key yields a new file name and the old file is
 * never overwritten.
 */
package com.lordavia.commonapi.entiy;

import java.io.Serializable;

/**
 * The signed-in user as the server sends it. head_portrait is the local avatar file, set only on
 * the client.
 */
public class User2 implements Serializable {
    private String id;
    private String user_token;
    private int login_way;
    private String e_name;
    private int e_sex;
    private String e_birthday;
    private String e_image;
    private String e_image_type;
    private String email;
    private String mobile;
    private String expired_at;
    private boolean vip;
    private int subscribe_status;
    private int pay_method;
    private int valid_days;
    private boolean first_login;
    private String campaign;
    private String head_portrait;

    /**
     * A local file name unique to the user and the remote image key.
     */
    public static String getHeadImgLocalName(String userId, String imageKey) {
        // String.valueOf turns a null key into the text "null", so hashCode cannot throw, and the
        // hash is written in hex. For user "42" the result is head_42_, then that hex, then .jpeg.
        return "head_" + userId + "_" + Integer.toHexString(String.valueOf(imageKey).hashCode()) + ".jpeg";
    }

    public String getId() {
        return id;
    }

    public String getUser_token() {
        return user_token;
    }

    public int getLogin_way() {
        return login_way;
    }

    public String getE_name() {
        return e_name;
    }

    public void setE_name(String e_name) {
        this.e_name = e_name;
    }

    public int getE_sex() {
        return e_sex;
    }

    public void setE_sex(int e_sex) {
        this.e_sex = e_sex;
    }

    public String getE_birthday() {
        return e_birthday;
    }

    public void setE_birthday(String e_birthday) {
        this.e_birthday = e_birthday;
    }

    public String getE_image() {
        return e_image;
    }

    public void setE_image(String e_image) {
        this.e_image = e_image;
    }

    public String getE_image_type() {
        return e_image_type;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getExpired_at() {
        return expired_at;
    }

    public boolean isVip() {
        return vip;
    }

    public int getSubscribe_status() {
        return subscribe_status;
    }

    public int getPay_method() {
        return pay_method;
    }

    public int getValid_days() {
        return valid_days;
    }

    public boolean isFirst_login() {
        return first_login;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getHead_portrait() {
        return head_portrait;
    }

    public void setHead_portrait(String head_portrait) {
        this.head_portrait = head_portrait;
    }

    @Override
    public String toString() {
        // Prints only the id, login way and VIP flag, so the token and contact fields stay out of
        // log lines built from it.
        return "User2{id=" + id + ", login_way=" + login_way + ", vip=" + vip + "}";
    }
}
