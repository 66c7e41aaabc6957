/*
 * Lifecycle contract for a floating window. create() returns the provider so calls can be chained,
 * setVisible shows or hides the window, and remove can take a Runnable. Listeners report creation
 * results and touches.
 */
package com.cylanex.sdk.core.window;

import com.cylanex.sdk.core.window.callback.OnFloatWindowCallback;
import com.cylanex.sdk.core.window.callback.OnFloatWindowTouchEventCallback;

public interface IFloatWindowProvider {
    void remove();

    boolean isShowing();

    void remove(Runnable callback);

    void setVisible(boolean show);

    IFloatWindowProvider create();

    void setOnCallback(OnFloatWindowCallback callback);

    void setOnTouchEventCallback(OnFloatWindowTouchEventCallback callback);

}
