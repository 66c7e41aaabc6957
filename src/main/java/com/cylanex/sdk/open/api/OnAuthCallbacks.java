/*
 * Reports authorization as an AuthResult, an error message, or a declined privacy agreement.
 */
package com.cylanex.sdk.open.api;

import com.cylanex.sdk.open.data.AuthResult;

/**
 * 授权回调
 */
public interface OnAuthCallbacks {
    void onAuthSuccess(AuthResult authResult);
    void onAuthFailure(String errorMsg);
    void onDeclinePrivacyAgreement();
}
