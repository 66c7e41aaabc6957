package com.cylanex.sdk.ui.message.callback;

/**
 * 消息类型
 */
public enum MessageType {
    /**
     * Tells the list callback which of the three message lists changed.
     */
    NOTICE,//游戏公告
    ACTIVITY,//游戏活动
    COMMENT//开发成员回复
}
