// Stands in for the QuickSDK framework (com.quicksdk), which is not served here.
package com.quicksdk.notifier;

public interface ExitNotifier {

    void onSuccess();

    void onFailed(String message, String trace);
}
