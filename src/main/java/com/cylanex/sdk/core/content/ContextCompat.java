/*
 * Loads a drawable through the themed overload, so theme attributes used inside the resource
 * resolve against this context's theme.
 */
package com.cylanex.sdk.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    private ContextCompat() {
    }

    /**
     * 按当前主题获取Drawable
     */
    public static Drawable getDrawable(Context context, int resId) {
        return context.getResources().getDrawable(resId, context.getTheme());
    }
}
