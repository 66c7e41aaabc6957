/*
 * Single-method callback that delivers the picked or captured picture file.
 */
package com.cylanex.sdk.ui.common.callback;

import java.io.File;

/**
 * 拍照或相册选择图片的结果回调，失败时file为null
 */
public interface OnPictureSelectedCallbacks {

    void onResult(File file);
}
