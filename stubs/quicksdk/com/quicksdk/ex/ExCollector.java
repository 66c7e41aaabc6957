// Stands in for the QuickSDK framework (com.quicksdk), which is not served here.
package com.quicksdk.ex;

import android.util.Log;

public class ExCollector {

    private static final String TAG = "QuickSDK";

    public static void reportError(Throwable throwable, ExNode node) {
        Log.e(TAG, "error at " + node, throwable);
    }
}
