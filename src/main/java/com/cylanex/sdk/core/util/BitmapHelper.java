/*
 * Decodes a resource in two passes: the first reads only the bounds, and the second decodes with a
 * power-of-two sample size chosen so both sides stay at least the requested size.
 */
package com.cylanex.sdk.core.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap 工具类
 */
public class BitmapHelper {

    /**
     * 按所需尺寸采样解码资源图片, 失败返回 null
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            int inSampleSize = 1;
            if (reqWidth > 0 && reqHeight > 0) {
                // Doubles only while halving again keeps both sides at or above the request. For
                // example, 2000×1000 with a 300×300 request stops at 2, since 1000/4 = 250 < 300,
                // and yields 1000×500. Non-positive request sizes keep 1.
                while (options.outWidth / (inSampleSize * 2) >= reqWidth
                        && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                    inSampleSize *= 2;
                }
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, resId, options);
        } catch (Exception e) {
            // Any exception during either pass yields null.
            return null;
        }
    }
}
