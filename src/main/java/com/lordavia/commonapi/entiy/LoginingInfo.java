/*
 * Holds one sign-in request: phone or email with a password for types -1 and 3, or a third-party
 * result with its type for the others. Every field except threeLoginInfo and huaweiInternational
 * is final and set once by the first constructor.
 */
package com.lordavia.commonapi.entiy;

import com.lordavia.opensdk.core.login.entiy.LoginResult;

/**
 * What UserManager.login sends. Type: -1 phone, 0 QQ, 1 WeChat, 2 Alipay, 3 email, 4 Huawei.
 */
public class LoginingInfo {
    private final String phoneOrEmail;
    private final String pwd;
    private final int type;
    /**
     * Non-final because only the third-party constructor sets it; it stays null after the first
     * constructor.
     */
    private LoginResult.ThreeLoginInfo threeLoginInfo;
    /**
     * Only the third-party constructor sets this; phone and email sign-ins always read false.
     */
    private boolean huaweiInternational;

    public LoginingInfo(String phoneOrEmail, String pwd, int type) {
        this.phoneOrEmail = phoneOrEmail;
        this.pwd = pwd;
        this.type = type;
    }

    /**
     * A third-party sign-in (types 0, 1, 2 and 4).
     */
    public LoginingInfo(LoginResult.ThreeLoginInfo threeLoginInfo, int type, boolean huaweiInternational) {
        // Chains to the first constructor with a null phone and password, so getPhoneOrEmail and
        // getPwd return null for third-party sign-ins.
        this(null, null, type);
        this.threeLoginInfo = threeLoginInfo;
        this.huaweiInternational = huaweiInternational;
    }

    public int getType() {
        return type;
    }

    public String getPhoneOrEmail() {
        return phoneOrEmail;
    }

    public String getPwd() {
        return pwd;
    }

    public boolean isHuaweiInternational() {
        return huaweiInternational;
    }

    public LoginResult.ThreeLoginInfo getThreeLoginInfo() {
        return threeLoginInfo;
    }
}
