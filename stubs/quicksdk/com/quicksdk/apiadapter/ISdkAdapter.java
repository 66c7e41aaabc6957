// Stands in for the QuickSDK framework (com.quicksdk), which is not served here.
package com.quicksdk.apiadapter;

import android.app.Activity;

public interface ISdkAdapter {

    void checkUpdate(Activity activity);

    void exit(Activity activity);

    String getChannelSdkVersion();

    String getSdkSubVersion();

    void init(Activity activity);

    boolean isShowExitDialog();
}
