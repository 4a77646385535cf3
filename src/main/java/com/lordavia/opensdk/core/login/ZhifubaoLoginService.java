package com.lordavia.opensdk.core.login;

/**
 * 支付宝登录接口
 */
public interface ZhifubaoLoginService extends LoginService {
}
