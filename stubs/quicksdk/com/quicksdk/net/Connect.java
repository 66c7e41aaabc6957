// Stands in for the QuickSDK framework (com.quicksdk), which is not served here.
package com.quicksdk.net;

import android.app.Activity;

import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;

public class Connect {

    private static final Connect instance = new Connect();

    public static Connect getInstance() {
        return instance;
    }

    /**
     * The framework's login check; here it answers with the UserInfo it is given.
     */
    public void login(Activity activity, UserInfo userInfo, LoginNotifier notifier) {
        if (notifier != null) {
            notifier.onSuccess(userInfo);
        }
    }
}
