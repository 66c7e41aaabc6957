/*
 * Builds a title bar entirely in code, with a back-arrow text view pinned to the start edge and a
 * single-line centred title, both in the same light colour. The public setters forward to these
 * two child views, so callers style the bar and attach the back action through them.
 */
package com.cylanex.sdk.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.util.DisplayHelper;

/**
 * 标题栏：左侧返回按钮 + 居中标题
 */
public class MaterialToolBar extends FrameLayout {
    private final TextView navigationView;
    private final TextView titleView;

    public MaterialToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar is at least 48dp tall, and the back button's MATCH_PARENT height stretches it to
        // the full bar height.
        setMinimumHeight(DisplayHelper.dp2px(context, 48));

        navigationView = new TextView(context);
        navigationView.setText("\u2039");
        navigationView.setTextColor(Color.parseColor("#F9F9F9"));
        navigationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        navigationView.setGravity(Gravity.CENTER);
        navigationView.setMinWidth(DisplayHelper.dp2px(context, 48));
        navigationView.setContentDescription("返回");
        addView(navigationView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL));

        titleView = new TextView(context);
        titleView.setTextColor(Color.parseColor("#F9F9F9"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        // The 56dp side margins keep the centred title clear of the back button, which is at least
        // 48dp wide, so a long title ellipsizes before it reaches the button.
        int margin = DisplayHelper.dp2px(context, 56);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.leftMargin = margin;
        params.rightMargin = margin;
        addView(titleView, params);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * style is a Typeface style constant such as Typeface.BOLD, applied to the default font
     * family.
     */
    public void setTitleStyle(int style) {
        titleView.setTypeface(Typeface.defaultFromStyle(style));
    }

    /**
     * size is in sp, the same unit the constructor uses for the initial 18.
     */
    public void setTitleSize(int size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setNavigationOnClickListener(OnClickListener listener) {
        navigationView.setOnClickListener(listener);
    }

    public void setNavigationVisibility(int visibility) {
        navigationView.setVisibility(visibility);
    }
}
