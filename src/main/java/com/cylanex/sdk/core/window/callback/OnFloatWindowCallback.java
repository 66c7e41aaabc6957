/*
 * Reports whether a floating window was created, with its view and a message.
 */
package com.cylanex.sdk.core.window.callback;

import android.view.View;

public interface OnFloatWindowCallback {
    void createdResult(View v, boolean result, String message);
}
