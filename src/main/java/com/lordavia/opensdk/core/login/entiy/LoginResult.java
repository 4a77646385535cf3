/*
 * Result that a LoginService passes to its LoginListener. It holds a SUCCESS or FAIL status, an
 * int code, a message and, on success, a ThreeLoginInfo with the credential of the mode used.
 * Codes fall into bands: 0 to 2 shared, 1xx QQ, 2xx WeChat, 3xx Huawei and 4xx Zhifubao. Every
 * field has a setter, so a result can be built first and filled in later.
 */
package com.lordavia.opensdk.core.login.entiy;

import androidx.annotation.NonNull;

public class LoginResult {

    /**
     * Huawei band, codes 300 to 302.
     */
    public static final int CODE_HW_ERROR_UNKNOWN = 300;
    public static final int CODE_HUAWEI_ERROR_NOT_INIT = 301;
    public static final int CODE_HUAWEI_LOGIN_FAIL = 302;

    public static final int CODE_SUCCESS = 0;//登录成功
    public static final int CODE_LOGIN_CANCEL = 1;//登录取消
    /**
     * LordaviaLoginManager reports this when login is called for a mode that was never added.
     */
    public static final int CODE_NOT_INIT = 2;//未初始化

    /**
     * QQ登录
     */
    public static final int CODE_QQ_ERROR_NO_APPID = 101;//未设置appid
    /**
     * QQ band continues, covering 101 to 106.
     */
    public static final int CODE_QQ_RESULT_ERROR = 102;
    public static final int CODE_QQ_ONERROR = 103;//onError回调
    public static final int CODE_QQ_TEO_NULL = 104;//TEO为空
    public static final int CODE_QQ_GET_INFO_CATCH_ERROR = 105;//获取信息时发生异常
    public static final int CODE_QQ_GET_INFO_ONERROR = 106;

    /**
     * 微信登录
     */
    public static final int CODE_WX_ERROR_UNKNOWN = 200;//未知原因错误
    /**
     * WeChat band, codes 200 to 204.
     */
    public static final int CODE_WX_ERROR_NOT_INSTALL = 201;//未安装微信
    public static final int CODE_WX_ERROR_AUTH_DENIED = 202;//无权限
    public static final int CODE_WX_GETACCESSTOKEN_ERROR = 203;
    public static final int CODE_WX_GET_INFO_OBJ_NULL = 204;

    /**
     * 支付宝登录
     */
    public static final int CODE_ALI_ERROR_UNKNOWN = 400;//未知原因错误
    /**
     * Zhifubao band, codes 400 to 405.
     */
    public static final int CODE_ALI_ERROR_NOT_INSTALL = 401;//未安装支付宝
    public static final int CODE_ALI_ERROR_NOT_INIT = 402;//信息未初始化
    public static final int CODE_ALI_AUTHTASK_EXCEPTION = 403;
    public static final int CODE_ALI_ONRESULT_FAIL = 404;
    public static final int CODE_ALI_ONRESULT_AUTH_CODE_NULL = 405;


    /**
     * Stays 0, which equals CODE_SUCCESS, when the two-argument constructor was used and setCode
     * was never called. For example, new LoginResult(Result.FAIL, "x").getCode() returns 0.
     */
    public int getCode() {
        return code;
    }

    /**
     * Null unless setLoginInfo was called.
     */
    public ThreeLoginInfo getLoginInfo() {
        return loginInfo;
    }

    @NonNull
    public String getMsg() {
        return msg;
    }

    @NonNull
    public Result getResult() {
        return result;
    }

    private Result result;
    private int code;
    private String msg;
    private ThreeLoginInfo loginInfo;

    /**
     * Leaves code at its default of 0.
     */
    public LoginResult(Result result, String msg) {
        this.result = result;
        this.msg = msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLoginInfo(ThreeLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public void setMsg(@NonNull String msg) {
        this.msg = msg;
    }

    public void setResult(@NonNull Result result) {
        this.result = result;
    }

    /**
     * Sets status, code and message at once, so no later setCode is needed.
     */
    public LoginResult(Result result, int code, String msg) {
        this.result = result;
        this.code = code;
        this.msg = msg;
    }

    public enum Result {
        SUCCESS,
        FAIL
    }

    /**
     * Holds per-mode credentials. The mode is fixed at construction, and only the fields for that
     * mode are meant to be set; the rest stay null. Setters return this for chaining, as in new
     * ThreeLoginInfo(Mode.HUAWEI).setHuaweiIdToken(t).setHuaweiOpenId(id).
     */
    public static class ThreeLoginInfo {

        private LoginMode.Mode loginMode;
        // qq
        private String qqAccessToken;
        // 微信
        private String weixinCode;
        // 支付宝
        private String zfbAuthCode;
        // 华为
        private String huaweiAuthorizationCode;
        /**
         * Huawei fills three fields, where each other mode fills one.
         */
        private String huaweiIdToken;
        private String huaweiOpenId;


        public ThreeLoginInfo(LoginMode.Mode loginMode) {
            this.loginMode = loginMode;
        }

        public String getHuaweiAuthorizationCode() {
            return huaweiAuthorizationCode;
        }

        public String getHuaweiIdToken() {
            return huaweiIdToken;
        }

        public String getHuaweiOpenId() {
            return huaweiOpenId;
        }

        public LoginMode.Mode getLoginMode() {
            return loginMode;
        }

        public String getQqAccessToken() {
            return qqAccessToken;
        }

        public String getWeixinCode() {
            return weixinCode;
        }

        public String getZfbAuthCode() {
            return zfbAuthCode;
        }

        public ThreeLoginInfo setHuaweiAuthorizationCode(String huaweiAuthorizationCode) {
            this.huaweiAuthorizationCode = huaweiAuthorizationCode;
            return this;
        }

        public ThreeLoginInfo setHuaweiIdToken(String huaweiIdToken) {
            this.huaweiIdToken = huaweiIdToken;
            return this;
        }

        public ThreeLoginInfo setHuaweiOpenId(String huaweiOpenId) {
            this.huaweiOpenId = huaweiOpenId;
            return this;
        }

        public ThreeLoginInfo setQqAccessToken(String qqAccessToken) {
            this.qqAccessToken = qqAccessToken;
            return this;
        }

        public ThreeLoginInfo setWeixinCode(String weixinCode) {
            this.weixinCode = weixinCode;
            return this;
        }

        public ThreeLoginInfo setZfbAuthCode(String zfbAuthCode) {
            this.zfbAuthCode = zfbAuthCode;
            return this;
        }


    }
}
