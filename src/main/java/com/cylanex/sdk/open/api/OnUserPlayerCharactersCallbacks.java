/*
 * Reports success, or failure with a message, for submitting player characters.
 */
package com.cylanex.sdk.open.api;

/**
 * 提审游戏玩法角色回调
 */
public interface OnUserPlayerCharactersCallbacks {
    void onSuccess();

    void onFailure(String errorMsg);
}
