package com.lordavia.opensdk.core.login;

/**
 * 华为登录接口
 */
public interface HuaweiLoginService extends LoginService {

}
