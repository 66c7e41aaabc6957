package com.quicksdk.apiadapter.youchenshouyou;

import android.text.TextUtils;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;

/**
 * 保存游戏上报的角色信息，并检查必填项
 */
public class CheckGameRoleInfo {

    private static GameRoleInfo gameRoleInfo;

    public static void setGameRoleInfo(GameRoleInfo roleInfo) {
        gameRoleInfo = roleInfo;
        if (roleInfo == null) {
            Log.e(ActivityAdapter.logTag, "角色信息为空");
            return;
        }
        check("serverID", roleInfo.getServerID());
        check("serverName", roleInfo.getServerName());
        check("gameRoleID", roleInfo.getGameRoleID());
        check("gameRoleName", roleInfo.getGameRoleName());
        check("gameRoleLevel", roleInfo.getGameRoleLevel());
    }

    private static void check(String name, String value) {
        if (TextUtils.isEmpty(value)) {
            Log.e(ActivityAdapter.logTag, "角色信息缺少 " + name);
        }
    }
}
