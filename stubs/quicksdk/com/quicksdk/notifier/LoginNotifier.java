// Stands in for the QuickSDK framework (com.quicksdk), which is not served here.
package com.quicksdk.notifier;

import com.quicksdk.entity.UserInfo;

public interface LoginNotifier {

    void onSuccess(UserInfo userInfo);

    void onFailed(String message, String trace);

    void onCancel();
}
