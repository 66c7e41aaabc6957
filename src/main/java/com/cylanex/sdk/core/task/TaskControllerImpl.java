/*
 * Lazily created singleton that routes work either to the shared single-thread pool or to a
 * Handler on the main looper. run queues on the pool, post and postDelayed always queue on the
 * main thread, and autoPost runs inline when the caller is already on the main thread.
 */
package com.cylanex.sdk.core.task;

import android.os.Handler;
import android.os.Looper;

import com.cylanex.sdk.core.thread.DefaultPoolExecutor;

/**
 * 任务调度：后台线程执行、主线程执行
 */
public class TaskControllerImpl {

    /**
     * volatile lets the double-checked creation in with() publish a fully built instance.
     */
    private static volatile TaskControllerImpl controller;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static TaskControllerImpl with() {
        if (controller == null) {
            synchronized (TaskControllerImpl.class) {
                if (controller == null) {
                    controller = new TaskControllerImpl();
                }
            }
        }
        return controller;
    }

    /**
     * 在后台线程执行
     */
    public void run(Runnable runnable) {
        DefaultPoolExecutor.getDefault().execute(runnable);
    }

    /**
     * 在主线程执行
     */
    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * 延迟在主线程执行
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * 当前是主线程时立即执行，否则交给主线程
     */
    public void autoPost(Runnable runnable) {
        // Inline execution keeps the runnable in step with the caller's own main-thread code; from
        // any other thread it is queued instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
