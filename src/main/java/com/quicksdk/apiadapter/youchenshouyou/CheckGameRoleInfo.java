/*
 * Checks the reported role's five required fields and logs an error for each one that is null or
 * empty.
 */
package com.quicksdk.apiadapter.youchenshouyou;

import android.text.TextUtils;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;

/**
 * 检查游戏上报的角色信息的必填项
 */
public class CheckGameRoleInfo {

    public static void setGameRoleInfo(GameRoleInfo roleInfo) {
        check("serverID", roleInfo.getServerID());
        check("serverName", roleInfo.getServerName());
        check("gameRoleID", roleInfo.getGameRoleID());
        check("gameRoleName", roleInfo.getGameRoleName());
        check("gameRoleLevel", roleInfo.getGameRoleLevel());
    }

    /**
     * A missing value is only logged under the shared tag. Nothing is thrown, and the role info is
     * not changed.
     */
    private static void check(String name, String value) {
        if (TextUtils.isEmpty(value)) {
            Log.e(ActivityAdapter.logTag, "角色信息缺少 " + name);
        }
    }
}
