/*
 * Receives the floating window's view with each touch event.
 */
package com.cylanex.sdk.core.window.callback;

import android.view.MotionEvent;
import android.view.View;

public interface OnFloatWindowTouchEventCallback {
    void onTouchEventChanged(View v, MotionEvent event);
}
