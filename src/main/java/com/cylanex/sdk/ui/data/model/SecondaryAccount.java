/*
 * Holds one secondary account of a user in a game, parsed from the server's "subList" array. It
 * can be passed between Android components as a Parcelable and shown as an item in a wheel view.
 * The static format and formatList methods build accounts from a JSON response, while
 * getDefaultAccount, formatAccountList and getSelectedAccount pick or mark one account in such a
 * list. The isSelected flag is the state those helpers share: formatAccountList sets it on each
 * account and getSelectedAccount reads it back. The parsers here never fill token, updateTime or
 * deleteTime; those values only pass through the setters and the Parcel.
 */
package com.cylanex.sdk.ui.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.widget.wheelview.IWheelViewItemCallback;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小号信息
 */

public class SecondaryAccount implements Parcelable, IWheelViewItemCallback {

    private int id;
    private int userId;
    private int gameId;
    private String nickname;
    private String oldNickname;
    private String uid;
    private int status;
    private String createTime;
    private int isTransfer;
    private int isDefault;
    private String mac;
    private String pi;
    private int realStatus;
    private String token;
    private String updateTime;
    private String deleteTime;
    /**
     * UI selection flag set by formatAccountList. It is not written to the Parcel, so a copy
     * restored from a Parcel always has it false.
     */
    private boolean isSelected;

    public SecondaryAccount() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering or adding a
     * field on only one side makes every later read take the wrong value.
     */
    protected SecondaryAccount(Parcel in) {
        id = in.readInt();
        userId = in.readInt();
        gameId = in.readInt();
        nickname = in.readString();
        oldNickname = in.readString();
        uid = in.readString();
        status = in.readInt();
        createTime = in.readString();
        isTransfer = in.readInt();
        isDefault = in.readInt();
        mac = in.readString();
        pi = in.readString();
        realStatus = in.readInt();
        token = in.readString();
        updateTime = in.readString();
        deleteTime = in.readString();
    }

    /**
     * Required by Parcelable so instances and arrays of this type can be rebuilt from a Parcel.
     */
    public static final Creator<SecondaryAccount> CREATOR = new Creator<SecondaryAccount>() {
        @Override
        public SecondaryAccount createFromParcel(Parcel in) {
            return new SecondaryAccount(in);
        }

        @Override
        public SecondaryAccount[] newArray(int size) {
            return new SecondaryAccount[size];
        }
    };

    /**
     * Returns the parsed accounts paired with the integer "first_user_play" from "data", which is
     * 0 when that key is absent. Unlike the other reads, "subList" is read with getJSONArray, so a
     * "data" object without a subList array makes this method throw JSONException instead of
     * returning a result.
     */
    public static ResultBody<Pair<List<SecondaryAccount>, Integer>> format(String rawData) throws JSONException {
        JSONObject rawJson = new JSONObject(rawData);
        int code = rawJson.optInt("code");
        String msg = rawJson.optString("msg");
        long time = rawJson.optLong("time");
        if (rawJson.has("data") && rawJson.optJSONObject("data") != null) {
            JSONObject dataJson = rawJson.optJSONObject("data");
            JSONArray array;
            if (dataJson != null) {
                array = dataJson.getJSONArray("subList");
            } else {
                array = new JSONArray();
            }
            List<SecondaryAccount> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Missing string keys become empty strings and missing int keys become 0, so a
                // parsed account's uid is not null.
                JSONObject item = array.optJSONObject(i);
                SecondaryAccount account = new SecondaryAccount();
                account.setId(item.optInt("id"));
                account.setUserId(item.optInt("user_id"));
                account.setGameId(item.optInt("game_id"));
                account.setNickname(item.optString("nickname"));
                account.setOldNickname(item.optString("old_nickname"));
                account.setUid(item.optString("uid"));
                account.setStatus(item.optInt("status"));
                account.setCreateTime(item.optString("createtime"));
                account.setIsTransfer(item.optInt("is_transfer"));
                account.setIsDefault(item.optInt("is_default"));
                account.setMac(item.optString("mac"));
                account.setPi(item.optString("pi"));
                account.setRealStatus(item.optInt("real_status"));
                list.add(account);
            }

            // dataJson is already known to be non-null here, so the pair's second value is
            // whatever optInt returns for "first_user_play".
            return ResultBody.create(Pair.create(list, dataJson != null ? dataJson.optInt("first_user_play") : 0), code, msg, time);
        }
        return ResultBody.create(code, msg, time);
    }

    /**
     * Parses the list the same way as format but returns it alone and ignores first_user_play.
     */
    public static ResultBody<List<SecondaryAccount>> formatList(String rawData) throws JSONException {
        JSONObject rawJson = new JSONObject(rawData);
        int code = rawJson.optInt("code");
        String msg = rawJson.optString("msg");
        long time = rawJson.optLong("time");
        if (rawJson.has("data") && rawJson.optJSONObject("data") != null) {
            JSONObject dataJson = rawJson.optJSONObject("data");
            JSONArray array;
            if (dataJson != null) {
                array = dataJson.getJSONArray("subList");
            } else {
                array = new JSONArray();
            }
            List<SecondaryAccount> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                SecondaryAccount account = new SecondaryAccount();
                account.setId(item.optInt("id"));
                account.setUserId(item.optInt("user_id"));
                account.setGameId(item.optInt("game_id"));
                account.setNickname(item.optString("nickname"));
                account.setOldNickname(item.optString("old_nickname"));
                account.setUid(item.optString("uid"));
                account.setStatus(item.optInt("status"));
                account.setCreateTime(item.optString("createtime"));
                account.setIsTransfer(item.optInt("is_transfer"));
                account.setIsDefault(item.optInt("is_default"));
                account.setMac(item.optString("mac"));
                account.setPi(item.optString("pi"));
                account.setRealStatus(item.optInt("real_status"));
                list.add(account);
            }
            return ResultBody.create(list, code, msg, time);
        }
        return ResultBody.create(code, msg, time);
    }

    /**
     * Returns the first account whose status and isDefault are both 1. It returns null for a null
     * or empty list or when no account matches; for example, [status 0 with default 1, status 1
     * with default 1] returns the second.
     */
    public static SecondaryAccount getDefaultAccount(List<SecondaryAccount> list) {
        if (list != null && !list.isEmpty()) {
            for (SecondaryAccount account : list) {
                if (account.getStatus() == 1 && account.getIsDefault() == 1) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Sets isSelected on the given account objects themselves and returns them, in the same order,
     * in a new list. When AccountManager supplies a non-empty current uid, an account is selected
     * if its uid equals that uid; otherwise accounts with isDefault 1 are selected. If none ends
     * up selected, the first account is, so a non-empty input always returns at least one selected
     * account. A null or empty input gives an empty list from Collections.emptyList, which cannot
     * be modified.
     */
    public static List<SecondaryAccount> formatAccountList(List<SecondaryAccount> list) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        String currentUserId = AccountManager.with().getUid();
        List<SecondaryAccount> result = new ArrayList<>();
        for (SecondaryAccount account : list) {
            if (TextHelper.isNotEmpty(currentUserId)) {
                // getUid must not be null here; accounts built by format or formatList meet that
                // because optString never yields null.
                account.setSelected(account.getUid().equals(currentUserId));
            } else {
                account.setSelected(account.getIsDefault() == 1);
            }
            result.add(account);
        }
        SecondaryAccount selected = getSelectedAccount(result);
        // Example: accounts with uids a, b and c and a current uid of d match nothing, so a
        // becomes selected.
        if (selected == null && result.size() > 0) {
            result.get(0).setSelected(true);
        }
        return result;
    }

    /**
     * Returns the first account whose isSelected is true, or null if none is. The list must not be
     * null because it is iterated directly.
     */
    public static SecondaryAccount getSelectedAccount(List<SecondaryAccount> list) {
        for (SecondaryAccount account : list) {
            if (account.isSelected()) {
                return account;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getNickname() {
        // Falls back to an empty string whenever TextHelper.isNotEmpty rejects the stored
        // nickname, so callers get "" instead of null for an unset name.
        return TextHelper.isNotEmpty(nickname) ? nickname : "";
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getOldNickname() {
        return oldNickname;
    }

    public void setOldNickname(String oldNickname) {
        this.oldNickname = oldNickname;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getIsTransfer() {
        return isTransfer;
    }

    public void setIsTransfer(int isTransfer) {
        this.isTransfer = isTransfer;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public int getRealStatus() {
        return realStatus;
    }

    public void setRealStatus(int realStatus) {
        this.realStatus = realStatus;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(String deleteTime) {
        this.deleteTime = deleteTime;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public String toString() {
        // Includes every field except isSelected.
        return "{" +
                "id=" + id +
                ", userId=" + userId +
                ", gameId=" + gameId +
                ", nickname='" + nickname + '\'' +
                ", oldNickname='" + oldNickname + '\'' +
                ", uid='" + uid + '\'' +
                ", status=" + status +
                ", createTime='" + createTime + '\'' +
                ", isTransfer=" + isTransfer +
                ", isDefault=" + isDefault +
                ", mac='" + mac + '\'' +
                ", pi='" + pi + '\'' +
                ", realStatus=" + realStatus +
                ", token='" + token + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", deleteTime='" + deleteTime + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the written Parcel contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field.
        dest.writeInt(id);
        dest.writeInt(userId);
        dest.writeInt(gameId);
        dest.writeString(nickname);
        dest.writeString(oldNickname);
        dest.writeString(uid);
        dest.writeInt(status);
        dest.writeString(createTime);
        dest.writeInt(isTransfer);
        dest.writeInt(isDefault);
        dest.writeString(mac);
        dest.writeString(pi);
        dest.writeInt(realStatus);
        dest.writeString(token);
        dest.writeString(updateTime);
        dest.writeString(deleteTime);
    }

    @Override
    public String createWheelPreviewText() {
        // The wheel shows the nickname through getNickname, so an unset name appears as an empty
        // string.
        return getNickname();
    }
}
