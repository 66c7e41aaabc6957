/*
 * Declares a single-method listener that receives a boolean loading-state flag.
 */
package com.cylanex.sdk.ui.welfare.callback;

public interface OnWelfareLoadingCallbacks {
    void onLoadingState(boolean isLoading);
}
