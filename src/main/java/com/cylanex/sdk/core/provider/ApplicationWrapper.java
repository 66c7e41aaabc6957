/*
 * Keeps a process-wide list of the live activities of the most recently registered Application,
 * and reads the process Application through reflection. register adds the given activity. The
 * first time it meets an Application, or a different one, it clears the list and installs
 * lifecycle callbacks that add created activities and drop destroyed ones. Every list access locks
 * on the class, and getActivitiesByApplication hands out a copy. Tracking starts only once some
 * activity calls register, so activities already running at that point are listed only if they
 * register themselves.
 */
package com.cylanex.sdk.core.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.cylanex.sdk.core.image.ImageOptions;
import com.cylanex.sdk.core.util.ResHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 持有应用Context并记录应用中存活的Activity
 */
public class ApplicationWrapper {

    /**
     * Guarded by the class lock; holds only activities of trackedApplication, without duplicates.
     */
    private static final List<Activity> activities = new ArrayList<>();

    private static Application trackedApplication;

    private ApplicationWrapper() {
    }

    /**
     * 应用Context：当前进程的Application（ActivityThread.currentApplication()），注册前也可用
     */
    public static Context context() {
        // Calls the hidden static ActivityThread.currentApplication through reflection; any
        // reflective failure becomes an IllegalStateException, and a null result is returned as
        // is.
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("无法获取Application", e);
        }
    }

    public static void register(Activity activity) {
        Application app = activity.getApplication();
        boolean isNewApplication;
        synchronized (ApplicationWrapper.class) {
            // Reference comparison: the first call, or a call from a different Application, resets
            // the list and leads to callback registration below.
            isNewApplication = trackedApplication != app;
            if (isNewApplication) {
                trackedApplication = app;
                activities.clear();
            }
            // Skips activities already listed and ones that are already finishing.
            if (!activities.contains(activity) && !activity.isFinishing()) {
                activities.add(activity);
            }
        }
        // Callbacks are installed once per Application, outside the lock; a repeat Application
        // returns here so callbacks are not stacked.
        if (!isNewApplication) {
            return;
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                synchronized (ApplicationWrapper.class) {
                    // The contains check avoids a second entry for an activity that register
                    // already added.
                    if (!activities.contains(activity)) {
                        activities.add(activity);
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (ApplicationWrapper.class) {
                    activities.remove(activity);
                }
            }
        });
    }

    /**
     * 应用中存活的Activity
     */
    public static List<Activity> getActivitiesByApplication() {
        synchronized (ApplicationWrapper.class) {
            // A snapshot lets callers iterate without holding the lock while callbacks keep
            // changing the list.
            return new ArrayList<>(activities);
        }
    }

    /**
     * 头像、游戏图标的默认加载参数
     */
    public static ImageOptions getImageDefaultOption() {
        // The drawable is looked up by name in the app package and serves as both loading and
        // failure placeholder; an unknown name gives id 0.
        int logoId = ResHelper.getDrawableId(context(), "yc_icon_circle_logo");
        return new ImageOptions.Builder()
                .setLoadingDrawableId(logoId)
                .setFailureDrawableId(logoId)
                .build();
    }
}
