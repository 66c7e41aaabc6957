/*
 * Login methods, stored by constant name, that select the dialog's login page.
 */
package com.cylanex.sdk.ui.auth;

public enum AuthType {
    /**
     * 授权广播：游戏APP授权登录
     */
    APP_AUTH,
    /**
     * 手机号+验证码授权登录
     */
    MOBILE,
    /**
     * 授权广播：账号+密码登录授权登录
     */
    ACCOUNT,
    /**
     * 授权广播：一键登录授权登录
     */
    QUICK
}
