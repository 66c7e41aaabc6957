/*
 * Gives subclasses pause, stop and destroy hooks for one Activity. The constructor registers
 * lifecycle callbacks on the Application, and each callback ignores every other Activity. On
 * destroy the callbacks unregister themselves before onDestroy runs, so each instance gets at most
 * one onDestroy and is then no longer held by the Application.
 */
package com.cylanex.sdk.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * 监听指定Activity的暂停、停止、销毁，销毁后自动取消监听
 */
public class ActivityLifecycleCompat {

    private final Activity activity;

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == ActivityLifecycleCompat.this.activity) {
                onPause(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity == ActivityLifecycleCompat.this.activity) {
                onStop(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == ActivityLifecycleCompat.this.activity) {
                // Unregistered first, so the Application drops its reference even when onDestroy
                // throws.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                onDestroy(activity);
            }
        }
    };

    public ActivityLifecycleCompat(Context base) {
        // base must be an Activity; any other Context throws ClassCastException here.
        this.activity = (Activity) base;
        // Field initializers run before the constructor body, so callbacks is already set when it
        // is registered.
        this.activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Empty by default; override the hooks that are needed.
     */
    protected void onPause(Activity activity) {
    }

    protected void onStop(Activity activity) {
    }

    protected void onDestroy(Activity activity) {
    }
}
