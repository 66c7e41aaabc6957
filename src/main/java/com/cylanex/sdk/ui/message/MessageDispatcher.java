package com.cylanex.sdk.ui.message;

import com.cylanex.sdk.ui.message.callback.MessageType;
import com.cylanex.sdk.ui.message.callback.OnMessageListChangedCallbacks;
import com.cylanex.sdk.ui.message.callback.OnMessageStateChangedCallbacks;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 消息调度器
 */
public class MessageDispatcher {
    private static volatile MessageDispatcher dispatcher;
    private final CopyOnWriteArraySet<OnMessageStateChangedCallbacks> messageStateChangedCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<OnMessageListChangedCallbacks> messageListChangedCallbacks = new CopyOnWriteArraySet<>();

    public static MessageDispatcher with() {
        if (dispatcher == null) {
            synchronized (MessageDispatcher.class) {
                if (dispatcher == null) {
                    dispatcher = new MessageDispatcher();
                }
            }
        }
        return dispatcher;
    }

    public void register(Object object) {
        if (object instanceof OnMessageStateChangedCallbacks) {
            messageStateChangedCallbacks.add((OnMessageStateChangedCallbacks) object);
        }
        if (object instanceof OnMessageListChangedCallbacks) {
            messageListChangedCallbacks.add((OnMessageListChangedCallbacks) object);
        }
    }

    public void unregister(Object object) {
        if (object instanceof OnMessageStateChangedCallbacks) {
            messageStateChangedCallbacks.remove(object);
        }
        if (object instanceof OnMessageListChangedCallbacks) {
            messageListChangedCallbacks.remove(object);
        }
    }

    public void notifyNoticeState(int count, int readCount) {
        for (OnMessageStateChangedCallbacks callback : messageStateChangedCallbacks) {
            callback.onNoticeMessageState(count, readCount);
        }
    }

    public void notifyActivityState(int count, int readCount) {
        for (OnMessageStateChangedCallbacks callback : messageStateChangedCallbacks) {
            callback.onActivityMessageState(count, readCount);
        }
    }

    public void notifyCommentState(int count, int readCount, int replyCount) {
        for (OnMessageStateChangedCallbacks callback : messageStateChangedCallbacks) {
            callback.onCommentMessageState(count, readCount, replyCount);
        }
    }

    public void notifyMessageList(MessageType type) {
        for (OnMessageListChangedCallbacks callback : messageListChangedCallbacks) {
            callback.onMessageListChanged(type);
        }
    }
}
