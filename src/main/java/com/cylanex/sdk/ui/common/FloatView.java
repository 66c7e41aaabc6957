/*
 * Image view that shows the floating-ball icon: the constructor loads the drawable by resource
 * name and sets a content description for accessibility services.
 */
package com.cylanex.sdk.ui.common;

import android.content.Context;
import android.widget.ImageView;

import com.cylanex.sdk.core.util.ResHelper;

/**
 * 悬浮球的显示内容（拖动由FloatWindow处理，大小即图标大小）
 */
public class FloatView extends ImageView {

    public FloatView(Context context) {
        super(context);
        setImageResource(ResHelper.getDrawableId(context, "yc_icon_float_ball"));
        setContentDescription("悬浮球");
    }
}
