/*
 * Integer status codes shared by the SDK callbacks and AuthResult.
 */
package com.cylanex.sdk.open.data;

public class ResultCode {
    /**
     * Values repeat across groups, with 1 and 0 each appearing in several, so a code must be read
     * against the callback that delivered it.
     */
    public static final int REAL_NAME_AUTH_NOT_PERFORMED = 0;//未进行实名认证
    public static final int REAL_NAME_AUTH_SUCCESS = 1;//实名认证成功回调
    public static final int REAL_NAME_AUTH_COMPLETED_ADDICTION_LIMIT = 2;//实名制限制游戏时长或充值
    public static final int REAL_NAME_AUTH_AUTH_FAILURE = -1;//实名认证失败

    public static final int LOGOUT_SUCCESS = 1;//注销
    public static final int LOGOUT_FAILURE = -1;//取消注销

    public static final int AUTH_SUCCESS = 1;//授权
    public static final int AUTH_FAILURE = 0;//未授权

    public static final int SECOND_ACCOUNT_SWITCH_FAILURE = -2;//二级账号切换失败
    public static final int SECOND_ACCOUNT_SWITCH_SUCCESS = 2;//二级账号切换成功
}
