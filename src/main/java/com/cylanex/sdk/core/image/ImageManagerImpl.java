/*
 * Loads network images into ImageViews. bind first checks an in-memory LRU cache keyed by address
 * and target size. On a miss it shows the loading drawable, then downloads and decodes on a new
 * thread, caches the bitmap and posts the outcome through TaskControllerImpl. A weak map keeps the
 * last address bound to each view. A result that arrives after its view was bound to another
 * address is reported as cancelled and not displayed. showBitmap and showFailure update the view
 * and fire the callback.
 */
package com.cylanex.sdk.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.ex.HttpException;
import com.cylanex.sdk.core.task.TaskControllerImpl;
import com.cylanex.sdk.core.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 网络图片加载：后台线程下载解码，主线程显示，内存缓存
 */
public class ImageManagerImpl {

    /**
     * Used for both the connect timeout and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 15 * 1000;

    private static volatile ImageManagerImpl manager;

    private final LruCache<String, Bitmap> memoryCache;

    /**
     * 每个ImageView最后一次绑定的地址，列表复用View时以最后一次为准
     */
    private final Map<ImageView, String> bindings = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private ImageManagerImpl() {
        // The cache budget is one eighth of the maximum heap in bytes; for example, a 256 MB heap
        // gives 32 MB. sizeOf charges each bitmap's byte count against it.
        int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static ImageManagerImpl with() {
        if (manager == null) {
            synchronized (ImageManagerImpl.class) {
                if (manager == null) {
                    manager = new ImageManagerImpl();
                }
            }
        }
        return manager;
    }

    public void bind(ImageView view, String url) {
        // Default options: the scale type is left unchanged, the bounds are the screen size, there
        // are no placeholder drawables and there is no callback.
        bind(view, url, new ImageOptions.Builder().build(), null);
    }

    public void bind(ImageView view, String url, ImageOptions options) {
        bind(view, url, options, null);
    }

    public void bind(final ImageView view, final String url, final ImageOptions imageOptions, final Callback.CommonCallback<Drawable> callback) {
        if (imageOptions.getImageScaleType() != null) {
            view.setScaleType(imageOptions.getImageScaleType());
        }
        // Recorded before the empty check and the cache lookup, so any earlier download still
        // running for this view finds a different address and is dropped. A null address is stored
        // as empty text.
        bindings.put(view, url != null ? url : "");

        if (TextUtils.isEmpty(url)) {
            // An empty or null address fails at once on the calling thread, with no download.
            showFailure(view, imageOptions, new IllegalArgumentException("图片地址为空"), callback);
            return;
        }

        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // A width or height of 0 or less falls back to the screen's pixel size for that axis.
        final int maxWidth = imageOptions.getWidth() > 0 ? imageOptions.getWidth() : metrics.widthPixels;
        final int maxHeight = imageOptions.getHeight() > 0 ? imageOptions.getHeight() : metrics.heightPixels;
        // Example: address u with 200x200 gives the key u#200x200, so the same image at another
        // size gets its own cache entry.
        final String cacheKey = url + "#" + maxWidth + "x" + maxHeight;

        Bitmap cached = memoryCache.get(cacheKey);
        if (cached != null) {
            // A cache hit displays at once and calls onSuccess before bind returns.
            showBitmap(view, cached, callback);
            return;
        }

        if (imageOptions.getLoadingDrawableId() != 0) {
            view.setImageResource(imageOptions.getLoadingDrawableId());
        } else {
            // Without a loading drawable the view is cleared, so a reused view does not keep
            // showing its old image while loading.
            view.setImageDrawable(null);
        }

        // Each cache miss starts its own thread. Two binds of the same key made before either
        // finishes both download.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    bitmap = decode(download(url), maxWidth, maxHeight);
                    if (bitmap == null) {
                        error = new IOException("图片解码失败：" + url);
                    } else {
                        // Cached even if the view is rebound later, so a later bind with the same
                        // key hits the cache.
                        memoryCache.put(cacheKey, bitmap);
                    }
                } catch (Throwable ex) {
                    error = ex;
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                TaskControllerImpl.with().post(new Runnable() {
                    @Override
                    public void run() {
                        // Compared with the view's newest address when the result is delivered. A
                        // rebound view gets onCancelled and keeps its newer image.
                        if (!url.equals(bindings.get(view))) {
                            if (callback != null) {
                                callback.onCancelled(new Callback.CancelledException("图片已重新绑定：" + url));
                            }
                            return;
                        }
                        if (result != null) {
                            showBitmap(view, result, callback);
                        } else {
                            // result is null only when failure was set, so failure is never null
                            // here.
                            LogHelper.e("加载图片失败：" + url + " " + failure.getMessage());
                            showFailure(view, imageOptions, failure, callback);
                        }
                    }
                });
            }
        }).start();
    }

    private void showBitmap(ImageView view, Bitmap bitmap, Callback.CommonCallback<Drawable> callback) {
        Drawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        view.setImageDrawable(drawable);
        if (callback != null) {
            callback.onSuccess(drawable);
        }
    }

    private void showFailure(ImageView view, ImageOptions options, Throwable ex, Callback.CommonCallback<Drawable> callback) {
        // With no failure drawable, the view keeps whatever it showed: the loading drawable or the
        // cleared image.
        if (options.getFailureDrawableId() != 0) {
            view.setImageResource(options.getFailureDrawableId());
        }
        if (callback != null) {
            callback.onError(ex, false);
        }
    }

    private static byte[] download(String url) throws IOException, HttpException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an HttpException carrying that code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpException(code, "图片请求失败：" + code);
            }
            // The whole body is read into memory through an 8 KB buffer. The finally block
            // disconnects in every case.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Decodes data into a bitmap that fits maxWidth by maxHeight. The sample size doubles only
     * while halving keeps both sides at or above the limits, and an exact downscale then makes the
     * image fit. Example: 4000x3000 into 500x500: 2000 and 1500 pass, 1000 and 750 pass, but 375
     * is below 500, so sampleSize is 4. The bitmap decodes at 1000x750, and a scale of 0.5 gives
     * 500x375. Data that cannot be decoded leaves the bounds at -1, skips the loop and returns
     * null.
     */
    private static Bitmap decode(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Only shrinks; an image smaller than the limits keeps its size.
        if (scale < 1f) {
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // createScaledBitmap can return the same object, so the source is recycled only when a
            // new bitmap was made.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }
}
