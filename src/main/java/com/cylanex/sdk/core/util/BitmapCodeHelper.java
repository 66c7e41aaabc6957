/*
 * Singleton that draws a 240×90 bitmap of the code text and keeps that text, so a later
 * getVerifyCode call can be compared with user input. Each createBitmap call replaces the stored
 * code. getVerifyCode returns null until createBitmap has run.
 */
package com.cylanex.sdk.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图片验证码
 */
public class BitmapCodeHelper {

    private static final int WIDTH = 240;
    private static final int HEIGHT = 90;

    private static volatile BitmapCodeHelper helper = null;

    private final Random random = new Random();

    private String verifyCode;

    private BitmapCodeHelper() {
    }

    public static BitmapCodeHelper with() {
        if (helper == null) {
            synchronized (BitmapCodeHelper.class) {
                if (helper == null) {
                    helper = new BitmapCodeHelper();
                }
            }
        }
        return helper;
    }

    /**
     * 生成新的验证码图片 (4位字母数字)
     */
    public Bitmap createBitmap() {
        // The text comes from TextHelper, and each of its characters is drawn separately below.
        verifyCode = TextHelper.getRandomCode(2);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFakeBoldText(true);
        // Splits the width into length+1 columns so characters start half a column in. For
        // example, with 4 characters step is 48, and character i starts at 48i+24 plus 0 to 15 px
        // of jitter.
        int step = WIDTH / (verifyCode.length() + 1);
        for (int i = 0; i < verifyCode.length(); i++) {
            paint.setColor(randomColor());
            // Size runs from 45 to 62 px (half the height plus nextInt(18)), with a slant in
            // [-0.5, 0.5); the baseline lies between 58.5 and 75.5 px.
            paint.setTextSize(HEIGHT / 2f + random.nextInt(HEIGHT / 5));
            paint.setTextSkewX(random.nextFloat() - 0.5f);
            canvas.drawText(String.valueOf(verifyCode.charAt(i)),
                    step * i + step / 2f + random.nextInt(step / 3), HEIGHT * 0.65f + random.nextInt(HEIGHT / 5), paint);
        }
        paint.setStrokeWidth(2);
        // Four lines in random dark colours are drawn across the text at random end points.
        for (int i = 0; i < 4; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
                    random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    /**
     * 最近一次生成的验证码
     */
    public String getVerifyCode() {
        return verifyCode;
    }

    private int randomColor() {
        // Each channel stays below 160, so colours stay dark against the light grey (238)
        // background.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
