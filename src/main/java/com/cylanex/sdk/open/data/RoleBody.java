/*
 * Mutable record of a player's role as the game reports it: server, id, name, level, VIP level,
 * gold, diamonds, profession, reincarnation level, combat value and an extension field. Every
 * field is a String. Each getter turns null or empty into an empty string, so callers never see
 * null from a getter. Unlike OrderBody and AuthResult, this class is not Parcelable.
 */
package com.cylanex.sdk.open.data;

import com.cylanex.sdk.core.util.TextHelper;

/**
 * （角色）玩家信息
 */
public class RoleBody {
    /**
     * All values are kept as text, so numeric-looking fields such as level, gold or combat are
     * neither parsed nor validated here.
     */
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String roleVipLevel;
    private String roleGold;
    private String roleDiamond;
    private String roleProfession;
    private String reincarnationLevel;
    private String combat;
    private String extend;//扩展字段

    /**
     * The same null-to-empty pattern repeats in every getter below, while the setters store values
     * unchanged, including null.
     */
    public String getServerId() {
        return TextHelper.isNotEmpty(serverId) ? serverId : "";
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return TextHelper.isNotEmpty(serverName) ? serverName : "";
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return TextHelper.isNotEmpty(roleId) ? roleId : "";
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return TextHelper.isNotEmpty(roleName) ? roleName : "";
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return TextHelper.isNotEmpty(roleLevel) ? roleLevel : "";
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getRoleVipLevel() {
        return TextHelper.isNotEmpty(roleVipLevel) ? roleVipLevel : "";
    }

    public void setRoleVipLevel(String roleVipLevel) {
        this.roleVipLevel = roleVipLevel;
    }

    public String getRoleGold() {
        return TextHelper.isNotEmpty(roleGold) ? roleGold : "";
    }

    public void setRoleGold(String roleGold) {
        this.roleGold = roleGold;
    }

    public String getRoleDiamond() {
        return TextHelper.isNotEmpty(roleDiamond) ? roleDiamond : "";
    }

    public void setRoleDiamond(String roleDiamond) {
        this.roleDiamond = roleDiamond;
    }

    public String getRoleProfession() {
        return TextHelper.isNotEmpty(roleProfession) ? roleProfession : "";
    }

    public void setRoleProfession(String roleProfession) {
        this.roleProfession = roleProfession;
    }

    public String getReincarnationLevel() {
        return TextHelper.isNotEmpty(reincarnationLevel) ? reincarnationLevel : "";
    }

    public void setReincarnationLevel(String reincarnationLevel) {
        this.reincarnationLevel = reincarnationLevel;
    }

    public String getCombat() {
        return TextHelper.isNotEmpty(combat) ? combat : "";
    }

    public void setCombat(String combat) {
        this.combat = combat;
    }

    public String getExtend() {
        return TextHelper.isNotEmpty(extend) ? extend : "";
    }

    /**
     * Stored as given; no format is imposed on the extension text.
     */
    public void setExtend(String extend) {
        this.extend = extend;
    }

    /**
     * Reads the raw fields rather than the getters, so an unset field prints as null, and keys are
     * lower-case. For example, with only serverId "s1" set, the output begins {serverid='s1',
     * servername='null'.
     */
    @Override
    public String toString() {
        return "{" +
                "serverid='" + serverId + '\'' +
                ", servername='" + serverName + '\'' +
                ", roleid='" + roleId + '\'' +
                ", rolename='" + roleName + '\'' +
                ", rolelevel='" + roleLevel + '\'' +
                ", roleviplevel='" + roleVipLevel + '\'' +
                ", rolegold='" + roleGold + '\'' +
                ", rolediamond='" + roleDiamond + '\'' +
                ", roleprofession='" + roleProfession + '\'' +
                ", reincarnationlevel='" + reincarnationLevel + '\'' +
                ", combat='" + combat + '\'' +
                ", extend='" + extend + '\'' +
                '}';
    }
}
