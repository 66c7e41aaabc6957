/*
 * Lets a host activity get a picture from the camera or from the gallery and passes the resulting
 * file to one callback. A caller gets the shared instance through with() and calls show() to open
 * a choice dialog. The caller must also forward its onActivityResult into setOnActivityResult, so
 * the media helper can resolve the file. The helper then reports the file through the listener
 * installed in the constructor, which passes it on to the registered callbacks.
 */
package com.cylanex.sdk.ui.common;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.MediaCompatTools;
import com.cylanex.sdk.ui.common.callback.OnPictureSelectedCallbacks;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 图片选择器提供类
 */
public class PictureSelectorProvider {
    /**
     * The shared instance is volatile so that the double-checked creation in with() publishes a
     * fully built object to other threads.
     */
    private static volatile PictureSelectorProvider provider;

    public PictureSelectorProvider() {
        // Field initializers run before this constructor body, so mediaCompatTools already exists
        // here even though it is declared further down.
        this.mediaCompatTools.setOnMediaResultCallback(new MediaCompatTools.OnMediaResultCallback() {
            @Override
            public void onMediaResult(File file) {
                for (OnPictureSelectedCallbacks selectedCallbacks : onPictureSelectedCallbacks) {
                    selectedCallbacks.onResult(file);
                }
            }
        });
    }

    public static PictureSelectorProvider with() {
        if (provider == null) {
            synchronized (PictureSelectorProvider.class) {
                if (provider == null) {
                    provider = new PictureSelectorProvider();
                }
            }
        }
        return provider;
    }

    private final MediaCompatTools mediaCompatTools = new MediaCompatTools();
    /**
     * Iteration walks a snapshot, so show() can clear and re-add entries while a result is being
     * delivered without a concurrent-modification failure.
     */
    private final CopyOnWriteArraySet<OnPictureSelectedCallbacks> onPictureSelectedCallbacks = new CopyOnWriteArraySet<>();

    public void setOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // This must be called from the host activity's onActivityResult, or a picked file never
        // reaches the callbacks.
        mediaCompatTools.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void show(final Activity activity, OnPictureSelectedCallbacks callbacks) {
        if (activity == null || activity.isFinishing()) {
            LogHelper.d("启动图库选择器失败：" + activity + "不存在或已销毁!");
            return;
        }
        // Clearing first means only the callback from the most recent show() receives the next
        // picked file.
        onPictureSelectedCallbacks.clear();
        onPictureSelectedCallbacks.add(callbacks);
        FragmentManager fragmentManager = activity.getFragmentManager();
        PictureSelectorDialog selectorDialog = new PictureSelectorDialog();
        selectorDialog.showDialog(fragmentManager, PictureSelectorDialog.class.getSimpleName());
        selectorDialog.setOnActionCallback(new PictureSelectorDialog.OnActionCallback() {
            @Override
            public void onTakePicture() {
                mediaCompatTools.takePicture(activity);
            }

            @Override
            public void onStartPicture() {
                mediaCompatTools.startPicture(activity);
            }
        });
    }
}
