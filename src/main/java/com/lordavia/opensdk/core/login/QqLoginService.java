package com.lordavia.opensdk.core.login;

/**
 * QQ登录接口
 */
public interface QqLoginService extends LoginService {
}
