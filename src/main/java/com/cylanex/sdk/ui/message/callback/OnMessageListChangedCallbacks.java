/*
 * Notifies that the message list of one MessageType has changed.
 */
package com.cylanex.sdk.ui.message.callback;

public interface OnMessageListChangedCallbacks {
    void onMessageListChanged(MessageType type);
}
