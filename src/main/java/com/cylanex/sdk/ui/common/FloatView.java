package com.cylanex.sdk.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.ResHelper;

/**
 * 悬浮球的显示内容（拖动由FloatWindow处理）
 */
public class FloatView extends ImageView {

    private static final int SIZE_DP = 48;

    public FloatView(Context context) {
        this(context, null);
    }

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setImageResource(ResHelper.getDrawableId(context, "yc_icon_float_ball"));
        setContentDescription("悬浮球");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = DisplayHelper.dp2px(getContext(), SIZE_DP);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }
}
