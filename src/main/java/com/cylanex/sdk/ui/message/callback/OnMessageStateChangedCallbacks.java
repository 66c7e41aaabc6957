/*
 * Reports per-category message totals and read counts; comment messages also report a reply count.
 */
package com.cylanex.sdk.ui.message.callback;

public interface OnMessageStateChangedCallbacks {
    void onNoticeMessageState(int count, int readCount);

    void onActivityMessageState(int count, int readCount);

    void onCommentMessageState(int count, int readCount, int replyCount);
}
