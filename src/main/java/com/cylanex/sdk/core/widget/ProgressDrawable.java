/*
 * Draws a rounded dark track over its full bounds with an amber rounded bar across its left part,
 * whose width is the progress percentage of the bounds. The radius and progress setters store
 * their values and request a redraw.
 */
package com.cylanex.sdk.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.cylanex.sdk.core.util.DisplayHelper;

/**
 * 圆角进度条背景，按百分比填充（礼包剩余量）
 */
public class ProgressDrawable extends Drawable {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float radius;
    /**
     * Percentage in 0..100, kept in range by setProgress.
     */
    private int progress;

    public ProgressDrawable() {
        backgroundPaint.setColor(Color.parseColor("#3A3A3A"));
        progressPaint.setColor(Color.parseColor("#FFB500"));
    }

    /**
     * radiusDp is converted to pixels with the given context and stored, and draw uses that pixel
     * value for both corner radii.
     */
    public void setRadius(Context context, int radiusDp) {
        this.radius = DisplayHelper.dp2px(context, radiusDp);
        invalidateSelf();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        rect.set(bounds);
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        // At zero only the track is drawn; the bar reuses rect, keeping the track's top, bottom
        // and left and moving only its right edge.
        if (progress > 0) {
            // For bounds from 0 to 200 and progress 30, right becomes 0 + 200 * 30 / 100 = 60.
            rect.right = bounds.left + bounds.width() * progress / 100f;
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
