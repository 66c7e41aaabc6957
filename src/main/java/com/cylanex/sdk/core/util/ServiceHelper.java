/*
 * Static helpers that start, stop, bind and unbind services through the application context from
 * ApplicationWrapper. Each String overload resolves the class with Class.forName and calls the
 * Class overload. Start and stop first check the running list from ActivityManager through
 * isServiceRunning. Failures are logged and swallowed, so most callers only see false or nothing
 * happening.
 */
package com.cylanex.sdk.core.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import com.cylanex.sdk.core.permissions.PermissionHelper;
import com.cylanex.sdk.core.provider.ApplicationWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ServiceHelper {

    /**
     * A class name that cannot be found is logged here and not rethrown.
     */
    public static void startService(String serviceName) {
        try {
            startService(Class.forName(serviceName));
        } catch (Exception e) {
            LogHelper.d("启动" + serviceName + "服务异常：" + e.getMessage());
        }
    }

    public static void startService(Class<?> service) {
        try {
            if (!isServiceRunning(service)) {
                Context context=ApplicationWrapper.context();
                Intent intent = new Intent(ApplicationWrapper.context(), service);
                // setFlags replaces all existing flags, so FLAG_INCLUDE_STOPPED_PACKAGES is the
                // only one set.
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // On O and later, with FOREGROUND_SERVICE granted, startForegroundService is used,
                // and the started service must then call startForeground within the platform time
                // limit.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && PermissionHelper.hasPermissions(context, Manifest.permission.FOREGROUND_SERVICE)) {
                    context.startForegroundService(intent);
                }else {
                    context.startService(intent);
                }
            } else {
                LogHelper.d(service.getSimpleName() + "正在运行中...");
            }
        } catch (Exception e) {
            LogHelper.d("启动" + service.getSimpleName() + "服务失异常：" + e.getMessage());
        }
    }

    public static boolean stopService(String serviceName) {
        boolean result=false;
        try {
            result=stopService(Class.forName(serviceName));
        } catch (Exception e) {
            LogHelper.d("暂停" + serviceName + "服务异常：" + e.getMessage());
        }
        return result;
    }

    /**
     * Returns false when the service is not in the running list, when Context.stopService reports
     * nothing to stop, or when an exception occurs.
     */
    public static boolean stopService(Class<?> service) {
        boolean result = false;
        try {
            if (isServiceRunning(service)) {
                Intent intent = new Intent(ApplicationWrapper.context(), service);
                result = ApplicationWrapper.context().stopService(intent);
            } else {
                LogHelper.d("暂停" + service.getSimpleName() + "服务失败!");
            }
        } catch (Exception e) {
            LogHelper.d("暂停" + service.getSimpleName() + "服务异常：" + e.getMessage());
        }
        return result;
    }

    public static void bindService(String serviceName, ServiceConnection conn, int flags) {
        try {
            bindService(Class.forName(serviceName), conn, flags);
        } catch (Exception e) {
            LogHelper.d("绑定" + serviceName + "服务异常：" + e.getMessage());
        }
    }

    /**
     * Binding is not checked against the running list, so the flags decide whether the service is
     * created.
     */
    public static void bindService(Class<?> service, ServiceConnection conn, int flags) {
        try {
            Intent intent = new Intent(ApplicationWrapper.context(), service);
            ApplicationWrapper.context().bindService(intent, conn, flags);
        } catch (Exception e) {
            LogHelper.d("绑定" + service.getSimpleName() + "服务异常：" + e.getMessage());
        }
    }

    /**
     * An exception from unbinding, for example a connection that was never bound, is only logged.
     */
    public static void unbindService(ServiceConnection conn) {
        try {
            ApplicationWrapper.context().unbindService(conn);
        } catch (Exception e) {
            LogHelper.d("解绑" + conn + "对应的服务异常：" + e.getMessage());
        }
    }

    public static boolean isServiceRunning(Class<?> service) {
        return isServiceRunning(service.getName());
    }

    /**
     * Matches by fully qualified class name against every entry from getRunningServices, and
     * returns false on an empty list or any exception.
     */
    public static boolean isServiceRunning(String serviceName) {
        boolean bIsRunning;
        try {
            ActivityManager activityManager = (ActivityManager) ApplicationWrapper.context().getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for the whole list with no cap.
            List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(Integer.MAX_VALUE);
            if (list == null || list.size() == 0) {
                return false;
            }
            bIsRunning = false;
            for (ActivityManager.RunningServiceInfo info : list) {
                if (serviceName.equals(info.service.getClassName())) {
                    bIsRunning = true;
                    break;
                }
            }
        } catch (Exception ex) {
            bIsRunning = false;
        }
        return bIsRunning;
    }

    /**
     * Unlike the methods above, nothing is caught here, so exceptions reach the caller.
     */
    public static Set<String> getAllRunningServices() {
        ActivityManager activityManager = (ActivityManager) ApplicationWrapper.context().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(Integer.MAX_VALUE);
        Set<String> services = new HashSet<>();
        // An empty or null running list gives null, not an empty set, so callers must check for
        // null.
        if (list == null || list.size() == 0) {
            services = null;
        } else {
            for (ActivityManager.RunningServiceInfo info : list) {
                services.add(info.service.getClassName());
            }
        }
        return services;
    }

}
