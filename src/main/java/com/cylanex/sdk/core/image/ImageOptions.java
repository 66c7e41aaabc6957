/*
 * Immutable settings for ImageManagerImpl.bind, built through Builder: the scale type, the maximum
 * decode size, and the drawable resource ids for loading and failure. The getters are
 * package-private, so only this package reads them. Unset values default to null and 0. bind reads
 * a null scale type as leave unchanged, a size of 0 as the screen size, and a drawable id of 0 as
 * none.
 */
package com.cylanex.sdk.core.image;

import android.widget.ImageView;

/**
 * 图片加载参数
 */
public class ImageOptions {

    private final ImageView.ScaleType imageScaleType;
    private final int width;
    private final int height;
    private final int loadingDrawableId;
    private final int failureDrawableId;

    private ImageOptions(Builder builder) {
        this.imageScaleType = builder.imageScaleType;
        this.width = builder.width;
        this.height = builder.height;
        this.loadingDrawableId = builder.loadingDrawableId;
        this.failureDrawableId = builder.failureDrawableId;
    }

    ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getLoadingDrawableId() {
        return loadingDrawableId;
    }

    int getFailureDrawableId() {
        return failureDrawableId;
    }

    public static class Builder {
        private ImageView.ScaleType imageScaleType;
        private int width;
        private int height;
        private int loadingDrawableId;
        private int failureDrawableId;

        public Builder() {
        }

        public Builder setImageScaleType(ImageView.ScaleType imageScaleType) {
            this.imageScaleType = imageScaleType;
            return this;
        }

        /**
         * 图片最大尺寸（像素）
         */
        public Builder setSize(int width, int height) {
            // Both limits also go into the cache key, so the same image at different sizes is
            // cached separately. A value of 0 or less means the screen size for that axis.
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setLoadingDrawableId(int loadingDrawableId) {
            this.loadingDrawableId = loadingDrawableId;
            return this;
        }

        public Builder setFailureDrawableId(int failureDrawableId) {
            this.failureDrawableId = failureDrawableId;
            return this;
        }

        public ImageOptions build() {
            return new ImageOptions(this);
        }
    }
}
