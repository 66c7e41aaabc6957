/*
 * Receives a permission request's outcome as separate granted and denied lists per request code.
 */
package com.cylanex.sdk.core.permissions;

import java.util.List;

/**
 * 运行时权限申请结果
 */
public interface PermissionCallbacks {

    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionsDenied(int requestCode, List<String> perms);
}
