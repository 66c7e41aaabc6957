/*
 * Wraps Android runtime permissions for a platform Fragment. hasPermissions checks the grants.
 * requestPermissions either asks the system or, when everything is already granted, calls the
 * fragment's result method at once with all-granted results, so both paths reach the same handler.
 * onRequestPermissionsResult splits a result into granted and denied lists for
 * PermissionCallbacks. somePermissionPermanentlyDenied reports a denied permission for which the
 * system will not show a rationale.
 */
package com.cylanex.sdk.core.permissions;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cylanex.sdk.core.util.LogHelper;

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
        // An empty list of permissions counts as all granted.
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
            // 全为 0，即 PackageManager.PERMISSION_GRANTED
            host.onRequestPermissionsResult(requestCode, perms, new int[perms.length]);
            return;
        }
        host.requestPermissions(perms, requestCode);
    }

    /**
     * 分发申请结果：回调授予/拒绝的权限
     */
    public static void onRequestPermissionsResult(PermissionCallbacks callbacks, int requestCode, String[] permissions, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // permissions and grantResults are matched by index, and each name goes into exactly one
        // list. With empty arrays neither callback runs.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        LogHelper.d("权限申请结果：requestCode=" + requestCode + " 授予=" + granted + " 拒绝=" + denied);

        // Granted is reported before denied, and each only when non-empty, so a mixed result calls
        // both.
        if (!granted.isEmpty()) {
            callbacks.onPermissionsGranted(requestCode, granted);
        }
        if (!denied.isEmpty()) {
            callbacks.onPermissionsDenied(requestCode, denied);
        }
    }

    /**
     * 被拒绝的权限中是否有“不再询问”的（API 23以下 hasPermissions 总为true，不会问到 shouldShowRequestPermissionRationale）
     */
    public static boolean somePermissionPermanentlyDenied(Fragment host, List<String> perms) {
        for (String perm : perms) {
            // A permission counts when it is still not granted and no rationale would be shown.
            // The platform also returns false for a permission never asked for, so pass only names
            // that were just denied.
            if (!hasPermissions(host.getActivity(), perm) && !host.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }
}
