/*
 * Builds a tiled watermark background for a View. A task given to TaskControllerImpl.run draws the
 * caller's text and WATER_MARK_DEFAULT_TEXT diagonally on a small bitmap, wraps it in a repeating
 * BitmapDrawable and passes it to a callback. setWaterMarkBackground then posts setBackground to
 * the view, so drawing happens inside the task and only the assignment runs on the UI thread. The
 * tile size comes from measurementWidth and measurementHeight, which split a text width into
 * horizontal and vertical parts.
 */
package com.cylanex.sdk.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.task.TaskControllerImpl;

public class WaterMarkHelper {
    /**
     * This angle is in degrees: the canvas is rotated by its negative before each drawText and
     * back after, so the text slants upward to the right.
     */
    private final static float WATER_MARK_DEFAULT_ROTATE = 33.0f;
    /**
     * Horizontal gap in px between the two texts on one row.
     */
    private final static int WATER_MARK_DEFAULT_OFFSET = 30;
    private final static int WATER_MARK_DEFAULT_RIGHT = 75;
    /**
     * Vertical margin in px above each row, counted twice in the tile height because the tile has
     * two rows.
     */
    private final static int WATER_MARK_DEFAULT_TOP = 75;
    /**
     * setAlpha(80) below replaces the alpha byte of this color, so only its RGB part affects the
     * result.
     */
    private final static int WATER_MARK_TEXT_COLOR = 0x0d333333;
    /**
     * Drawn in every tile beside the caller's text.
     */
    private final static String WATER_MARK_DEFAULT_TEXT = "示例水印";

    /**
     * 给当前View生成水印背景
     *
     * @param view 传入view
     * @param text 显示文本
     */
    public static void setWaterMarkBackground(final View view, String text) {
        // The callback runs inside the task given to TaskControllerImpl.run, so setBackground is
        // posted to the view to run on the UI thread, and a null result leaves the background
        // unchanged.
        executeGenerateTask(view.getContext(), text, new Callback.Callable<Drawable>() {
            @Override
            public void call(final Drawable result) {
                if (result != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackground(result);
                        }
                    });
                }
            }
        });
    }

    private static void executeGenerateTask(final Context context,
                                            final String text,
                                            final Callback.Callable<Drawable> onGenerateCompletedCallback) {
        TaskControllerImpl.with().run(new Runnable() {
            @Override
            public void run() {
                try {
                    TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
                    textPaint.density = context.getResources().getDisplayMetrics().density;
                    // Text size is 10dp in pixels, and the same value also serves as padding in
                    // the size and position math.
                    float textSize = DisplayHelper.dp2px(context, 10);
                    textPaint.setTextSize(textSize);

                    int rawTextWidth = (int) textPaint.measureText(text);
                    int rawDefaultWidth = (int) textPaint.measureText(WATER_MARK_DEFAULT_TEXT);

                    // 测量后的宽
                    int defaultWidth = measurementWidth(rawDefaultWidth);

                    // 测量后的宽
                    int textWidth = measurementWidth(rawTextWidth);
                    // 测量后的高
                    int textHeight = measurementHeight(rawTextWidth);

                    // 位图宽度
                    int spaceWidth = (int) (WATER_MARK_DEFAULT_RIGHT + defaultWidth + textWidth + textSize * 2 + WATER_MARK_DEFAULT_OFFSET);
                    // Width holds one row: textSize padding, the caller's text part, gap and
                    // textSize, the default text part and the right margin. With raw widths 100
                    // and 40 and textSize 30, that is 75+38+95+60+30 = 298, and the height is 2*75
                    // + (32+30)*2 = 274.
                    int spaceHeight = (int) (WATER_MARK_DEFAULT_TOP * 2 + ( textHeight + textSize) * 2);

                    // ARGB_4444 keeps an alpha channel, so the tile stays transparent except where
                    // text is drawn.
                    Bitmap bitmap = Bitmap.createBitmap(spaceWidth, spaceHeight, Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(bitmap);

                    TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
                    paint.density = context.getResources().getDisplayMetrics().density;
                    paint.setColor(WATER_MARK_TEXT_COLOR);
                    // setAlpha replaces the alpha byte of the color, and 80 out of 255 makes the
                    // text faint.
                    paint.setAlpha(80);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setAntiAlias(true);

                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setFakeBoldText(false);
                    paint.setTextSkewX(0);
                    paint.setTextSize(textSize);

                    // Sets the first row's baseline: textSize in from the left and textHeight +
                    // textSize + top margin down, so the upward slant of the text stays inside the
                    // tile.
                    canvas.translate(textSize, textHeight + textSize + WATER_MARK_DEFAULT_TOP);
                    // Each drawText sits between a rotate by minus the angle and a rotate back, so
                    // the translations between draws stay axis-aligned.
                    canvas.rotate(-WATER_MARK_DEFAULT_ROTATE);
                    canvas.drawText(text, 0, 0, paint);
                    canvas.rotate(WATER_MARK_DEFAULT_ROTATE);
                    // Moves right past the caller's text part, the gap and textSize to draw the
                    // default text on the same row.
                    canvas.translate(textWidth + WATER_MARK_DEFAULT_OFFSET + textSize, 0);
                    canvas.rotate(-WATER_MARK_DEFAULT_ROTATE);
                    canvas.drawText(WATER_MARK_DEFAULT_TEXT, 0, 0, paint);
                    canvas.rotate(WATER_MARK_DEFAULT_ROTATE);
                    // Returns to the left edge and moves down one row, where the order flips to
                    // the default text first and then the caller's text, so the tiled pattern
                    // alternates.
                    canvas.translate(-(textWidth + WATER_MARK_DEFAULT_OFFSET + textSize), textHeight + textSize + WATER_MARK_DEFAULT_TOP);
                    canvas.rotate(-WATER_MARK_DEFAULT_ROTATE);
                    canvas.drawText(WATER_MARK_DEFAULT_TEXT, 0, 0, paint);
                    canvas.rotate(WATER_MARK_DEFAULT_ROTATE);
                    // Shifts by the default text part plus the gap and textSize, spacing the
                    // second row the same way as the first.
                    canvas.translate(defaultWidth + WATER_MARK_DEFAULT_OFFSET + textSize, 0);
                    canvas.rotate(-WATER_MARK_DEFAULT_ROTATE);
                    canvas.drawText(text, 0, 0, paint);

                    canvas.save();
                    canvas.restore();

                    BitmapDrawable background = new BitmapDrawable(context.getResources(), bitmap);
                    // REPEAT on both axes tiles the bitmap across the whole view, whatever its
                    // size.
                    background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    background.setDither(true);
                    if (onGenerateCompletedCallback != null) {
                        onGenerateCompletedCallback.call(background);
                    }
                } catch (Exception e) {
                    // Any exception is printed and reported as a null result, which
                    // setWaterMarkBackground ignores.
                    e.printStackTrace();
                    if (onGenerateCompletedCallback != null) {
                        onGenerateCompletedCallback.call(null);
                    }
                }
            }
        });
    }

    private static int measurementWidth(int textWidth) {
        // Computes sqrt(w*w/10*9) rounded up, with the integer division done first: w = 100 gives
        // 10000/10*9 = 9000, so the result is 95.
        return (int) Math.ceil(Math.sqrt(textWidth * textWidth / 10 * 9));
    }

    private static int measurementHeight(int textWidth) {
        // Computes sqrt(w*w/10) rounded up, so w = 100 gives ceil(31.6) = 32; its square plus the
        // square of measurementWidth's result is close to w*w.
        return (int) Math.ceil(Math.sqrt(textWidth * textWidth / 10));
    }
}
