/*
 * Shrinks an image file. Files of 100 KB or less come back unchanged. A larger file is decoded at
 * a power-of-two sample size so that its long side ends at or below 1280 pixels, then written as a
 * quality-60 JPEG into a subfolder of the app cache. Each successful call writes a new file named
 * after the current time in milliseconds, and nothing in this class deletes those files.
 */
package com.cylanex.sdk.core.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩：按长边采样到不超过1280像素，再以JPEG质量60输出到缓存目录
 */
public class LuBan {

    private static final long IGNORE_SIZE = 100 * 1024;
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;
    private static final String CACHE_DIR = "luban_disk_cache";

    private final Context context;

    private LuBan(Context context) {
        // Keeps the application context, so a LuBan does not hold on to an Activity passed in.
        this.context = context.getApplicationContext();
    }

    public static LuBan with(Context context) {
        return new LuBan(context);
    }

    /**
     * 压缩图片
     *
     * @param path 原图路径
     * @return 压缩后的文件（原图不大于100KB时返回原图），无法解码时返回null
     */
    public File get(String path) throws IOException {
        File source = new File(path);
        if (!source.isFile()) {
            throw new FileNotFoundException("图片不存在：" + path);
        }
        if (source.length() <= IGNORE_SIZE) {
            return source;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This decode only reads the bounds: it fills outWidth and outHeight without allocating
        // pixels.
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Worked example: a 4000x3000 image has a long side of 4000. 4000/1 and 4000/2 are above
        // 1280, but 4000/4 = 1000 is not, so sampleSize is 4 and the bitmap decodes at about
        // 1000x750.
        while (longSide / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Data that cannot be decoded gives null, so callers must handle a null return as well as
        // the exceptions.
        if (bitmap == null) {
            return null;
        }

        File dir = new File(context.getCacheDir(), CACHE_DIR);
        dir.mkdirs();
        File target = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } finally {
            // Recycled even when compress or the stream throws, so the pixel memory is freed at
            // once.
            bitmap.recycle();
        }
        return target;
    }
}
