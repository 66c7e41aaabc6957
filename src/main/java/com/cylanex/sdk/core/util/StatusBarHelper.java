/*
 * Lays window content out under the status bar and gives the bar a chosen colour.
 */
package com.cylanex.sdk.core.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 沉浸式状态栏
 */
public class StatusBarHelper {

    public static void translucent(Activity activity) {
        // A transparent colour lets the content underneath show through the bar.
        translucent(activity.getWindow(), Color.TRANSPARENT);
    }

    /**
     * 内容延伸到状态栏下, 状态栏使用给定颜色
     */
    public static void translucent(Window window, int color) {
        // The translucent flag must be cleared for setStatusBarColor to show; drawing system bar
        // backgrounds lets the window paint the bar itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Lays content out behind the bar while keeping insets stable; this call replaces any
        // visibility flags set earlier.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(color);
    }
}
