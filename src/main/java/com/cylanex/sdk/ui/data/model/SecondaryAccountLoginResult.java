/*
 * Parses a login JSON response into a ResultBody holding a SecondaryAccountLoginResult. The same
 * class is also mapped by @Column annotations onto a secondary_account table. format reads code,
 * msg and time from the top level. On success it fills the object from data.Info and from data. On
 * NOT_OPEN_SERVICE it keeps only first_time. Otherwise it returns a body with no payload. Most
 * String getters turn null or empty into "" so callers need no null checks, but getPi returns the
 * raw value.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.core.db.annotation.Column;
import com.cylanex.sdk.core.db.annotation.Table;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "secondary_account")
public class SecondaryAccountLoginResult {
    @Column(name = "id")
    private int id;
    /**
     * uid, not id, is the column flagged isId with autoGen false, and its value is filled from the
     * parsed response.
     */
    @Column(name = "uid", autoGen = false, isId = true)
    private String uid;
    @Column(name = "game_id")
    private int gameId;
    @Column(name = "nickname")
    private String nickname;
    @Column(name = "user_play_token")
    private String userPlayToken;
    @Column(name = "id_card")
    private String idCard;
    @Column(name = "real_name")
    private String realName;
    @Column(name = "real_status")
    private int realStatus;
    @Column(name = "pi")
    private String pi;
    @Column(name = "visitors")
    private int visitors;
    @Column(name = "first_time")
    private String firstTime;

    /**
     * Throws JSONException only when json is not a JSON object. Absent keys fall back to 0 or ""
     * through the opt* calls, so a bare {} gives code 0 and msg "". The raw ResultBody is returned
     * unchecked as the generic type.
     */
    public static ResultBody<SecondaryAccountLoginResult> format(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        ResultBody resultBody;
        // has plus the null check sends a data that is null or not an object to the payload-less
        // else branch, even when code is SUCCESS.
        if (code == ResultBody.SUCCESS && jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataObj = jsonObject.optJSONObject("data");
            // Account fields come from the nested Info object. visitors and first_time are read
            // from data itself.
            JSONObject infoObj = dataObj.optJSONObject("Info");
            SecondaryAccountLoginResult accountInfo = new SecondaryAccountLoginResult();
            accountInfo.setId(infoObj.optInt("id"));
            accountInfo.setGameId(infoObj.optInt("game_id"));
            accountInfo.setNickname(infoObj.optString("nickname"));
            accountInfo.setUid(infoObj.optString("uid"));
            accountInfo.setUserPlayToken(infoObj.optString("user_play_token"));
            // The JSON keys idcard and realname differ from the column names id_card and
            // real_name.
            accountInfo.setIdCard(infoObj.optString("idcard"));
            accountInfo.setRealName(infoObj.optString("realname"));
            accountInfo.setPi(infoObj.optString("pi"));
            accountInfo.setRealStatus(infoObj.optInt("real_status"));
            accountInfo.setVisitors(dataObj.optInt("visitors"));
            accountInfo.setFirstTime(dataObj.optString("first_time"));
            resultBody = ResultBody.create(accountInfo, code, msg, time);
        } else if (code == ResultBody.NOT_OPEN_SERVICE && jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataObj = jsonObject.optJSONObject("data");
            // Only first_time is carried. Every other field keeps its default of 0 or null, which
            // the guarded getters read back as "".
            SecondaryAccountLoginResult accountInfo = new SecondaryAccountLoginResult();
            accountInfo.setFirstTime(dataObj != null ? dataObj.optString("first_time") : "");
            resultBody = ResultBody.create(accountInfo, code, msg, time);
        } else {
            // Any other code, or a missing data object, yields a body built by the three-argument
            // create with no account attached.
            resultBody = ResultBody.create(code, msg, time);
        }

        return resultBody;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getNickname() {
        return TextHelper.isNotEmpty(nickname) ? nickname : "";
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUid() {
        return TextHelper.isNotEmpty(uid) ? uid : "";
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserPlayToken() {
        return TextHelper.isNotEmpty(userPlayToken) ? userPlayToken : "";
    }

    public void setUserPlayToken(String userPlayToken) {
        this.userPlayToken = userPlayToken;
    }

    public String getIdCard() {
        return TextHelper.isNotEmpty(idCard) ? idCard : "";
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getRealName() {
        return TextHelper.isNotEmpty(realName) ? realName : "";
    }

    public void setRealName(String realName) {
        this.realName = realName;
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

    public int getVisitors() {
        return visitors;
    }

    public void setVisitors(int visitors) {
        this.visitors = visitors;
    }

    public String getFirstTime() {
        return TextHelper.isNotEmpty(firstTime) ? firstTime : "";
    }

    public void setFirstTime(String firstTime) {
        this.firstTime = firstTime;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so unset strings appear as null here, unlike the "" returned by
        // the getters.
        return "{" +
                "uid='" + uid + '\'' +
                ", id=" + id +
                ", gameId=" + gameId +
                ", nickname='" + nickname + '\'' +
                ", userPlayToken='" + userPlayToken + '\'' +
                ", idCard='" + idCard + '\'' +
                ", realName='" + realName + '\'' +
                ", pi='" + pi + '\'' +
                ", realStatus=" + realStatus +
                ", visitors=" + visitors +
                ", firstTime=" + firstTime +
                '}';
    }
}
