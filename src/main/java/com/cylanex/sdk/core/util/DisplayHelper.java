/*
 * Converts dp to pixels and reads screen and status-bar sizes. The screen getters use the process
 * Application from ApplicationWrapper, while the others use the passed Context.
 */
package com.cylanex.sdk.core.util;

import android.content.Context;

import com.cylanex.sdk.core.provider.ApplicationWrapper;

/**
 * 屏幕尺寸与单位换算
 */
public class DisplayHelper {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncation rounds positive results to nearest; for example, 10 dp at
        // density 2.75 gives 27.5 + 0.5, which becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return ApplicationWrapper.context().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return ApplicationWrapper.context().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // Reads the platform's own status_bar_height dimen by name, converted to whole pixels.
        return context.getResources().getDimensionPixelSize(
                context.getResources().getIdentifier("status_bar_height", "dimen", "android"));
    }
}
