/*
 * Lazily created single-worker executor whose unbounded queue runs tasks one at a time in
 * submission order. beforeExecute marks the worker thread in a ThreadLocal. The blocking
 * execute(Callable) uses that mark to call a task directly when already on the worker. Queuing it
 * there and waiting would block the only thread that could run it.
 */
package com.cylanex.sdk.core.thread;

import com.cylanex.sdk.core.util.LogHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 默认线程池：单个线程按提交顺序依次执行任务，保证数据库的读写按调用顺序进行
 */
public class DefaultPoolExecutor extends ThreadPoolExecutor {

    private static volatile DefaultPoolExecutor executor;

    private final ThreadLocal<Boolean> poolThread = new ThreadLocal<>();

    private DefaultPoolExecutor() {
        // Core and maximum size of 1 with an unbounded queue means exactly one worker; the zero
        // keep-alive has no effect because core threads are not timed out by default.
        super(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        // Names end with a counter starting at 1, which grows if the worker thread
                        // is ever replaced.
                        return new Thread(r, "cylanex-pool-" + count.getAndIncrement());
                    }
                });
    }

    public static DefaultPoolExecutor getDefault() {
        if (executor == null) {
            synchronized (DefaultPoolExecutor.class) {
                if (executor == null) {
                    executor = new DefaultPoolExecutor();
                }
            }
        }
        return executor;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // Set at each task start, so every thread this pool runs tasks on carries the mark while
        // other threads read null.
        poolThread.set(Boolean.TRUE);
    }

    /**
     * 执行任务并等待结果；在本线程池的线程中调用时直接执行，避免嵌套等待
     *
     * @return 任务结果，异常时返回null
     */
    public <T> T execute(Callable<T> task) {
        try {
            if (Boolean.TRUE.equals(poolThread.get())) {
                return task.call();
            }
            // Blocks the caller until the worker has run every earlier queued task and then this
            // one.
            return submit(task).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it after the null return.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            LogHelper.e("执行任务异常：" + e.getMessage());
            return null;
        }
    }
}
