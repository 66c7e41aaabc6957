/*
 * A grid that measures itself to the full height of its content, so a scrolling parent does the
 * scrolling.
 */
package com.cylanex.sdk.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的GridView，高度撑满全部内容，放在可滚动的页面中使用
 */
public class NoScrollGirdView extends GridView {

    public NoScrollGirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A huge AT_MOST bound lets GridView size itself to all rows, and the shift keeps the
        // value within MeasureSpec's size bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
