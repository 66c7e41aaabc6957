package com.cylanex.sdk.core.permissions;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cylanex.sdk.core.util.LogHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限
 */
public class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * 是否已授予全部权限（API 23以下安装时即授予）
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 通过Fragment申请权限，结果回到 host.onRequestPermissionsResult
     */
    public static void requestPermissions(Fragment host, int requestCode, String... perms) {
        if (hasPermissions(host.getActivity(), perms)) {
            int[] grantResults = new int[perms.length];
            for (int i = 0; i < grantResults.length; i++) {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
            host.onRequestPermissionsResult(requestCode, perms, grantResults);
            return;
        }
        host.requestPermissions(perms, requestCode);
    }

    /**
     * 分发申请结果：receiver 实现了 PermissionCallbacks 时回调授予/拒绝的权限，
     * 否则在全部授予时执行 receiver 中该请求码的 @PermissionGranted 无参方法
     */
    public static void onRequestPermissionsResult(Object receiver, int requestCode, String[] permissions, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        LogHelper.d("权限申请结果：requestCode=" + requestCode + " 授予=" + granted + " 拒绝=" + denied);

        if (receiver instanceof PermissionCallbacks) {
            PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
            if (!granted.isEmpty()) {
                callbacks.onPermissionsGranted(requestCode, granted);
            }
            if (!denied.isEmpty()) {
                callbacks.onPermissionsDenied(requestCode, denied);
            }
        } else if (!granted.isEmpty() && denied.isEmpty()) {
            runAnnotatedMethods(receiver, requestCode);
        }
    }

    /**
     * 被拒绝的权限中是否有“不再询问”的
     */
    public static boolean somePermissionPermanentlyDenied(Fragment host, List<String> perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for (String perm : perms) {
            if (!hasPermissions(host.getActivity(), perm) && !host.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        Class<?> clazz = receiver.getClass();
        while (clazz != null && clazz != Object.class) {
            for (Method method : clazz.getDeclaredMethods()) {
                PermissionGranted annotation = method.getAnnotation(PermissionGranted.class);
                if (annotation == null || annotation.value() != requestCode) {
                    continue;
                }
                if (method.getParameterTypes().length > 0) {
                    LogHelper.w("@PermissionGranted方法不能有参数：" + method.getName());
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(receiver);
                } catch (Exception e) {
                    LogHelper.e("执行@PermissionGranted方法失败：" + method.getName(), e);
                }
            }
            clazz = clazz.getSuperclass();
        }
    }
}
