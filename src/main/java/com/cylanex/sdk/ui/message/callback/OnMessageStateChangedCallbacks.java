package com.cylanex.sdk.ui.message.callback;

public interface OnMessageStateChangedCallbacks {
    void onNoticeMessageState(int state, int index);

    void onActivityMessageState(int state, int index);

    void onCommentMessageState(int state, int index, int feedbackId);
}
