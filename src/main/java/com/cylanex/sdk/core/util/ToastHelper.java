/*
 * Shows short, centered toasts by handing the work to TaskControllerImpl.autoPost, and both the
 * resource and string versions use the application context from ApplicationWrapper.
 */
package com.cylanex.sdk.core.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.cylanex.sdk.core.provider.ApplicationWrapper;
import com.cylanex.sdk.core.task.TaskControllerImpl;

/**
 * Toast 帮助类
 */
public class ToastHelper {
    /**
     * 显示消息
     *
     * @param resId 资源id
     */
    public static void show(int resId) {
        // An unknown id throws Resources.NotFoundException here, on the calling thread.
        show(ApplicationWrapper.context().getString(resId));
    }

    /**
     * 显示消息
     *
     * @param msg message
     */
    public static void show(final String msg) {
        final Context context = ApplicationWrapper.context().getApplicationContext();
        TaskControllerImpl.with().autoPost(new Runnable() {
            @Override
            public void run() {
                try {
                    // If building the toast through the constructor and setText throws, the catch
                    // builds one with Toast.makeText instead, with the same centered gravity and
                    // short duration.
                    Toast toast = new Toast(context);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setText(msg);
                    toast.show();
                } catch (Exception e) {
                    Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }
}
