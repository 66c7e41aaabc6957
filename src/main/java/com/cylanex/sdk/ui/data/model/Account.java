/*
 * Maps a user account between its server JSON, an auth result Intent and a local table row named
 * account. format parses the reply envelope, builds the account from data.userInfo plus two flags
 * on data itself, and on a success code stores it through AccountManager before wrapping it in a
 * ResultBody. formatAppAuth builds the same fields from Intent extras and stores nothing.
 * hasMobile and isRealNameAuth read through getters that fall back to "" when
 * TextHelper.isNotEmpty rejects the stored value.
 */
package com.cylanex.sdk.ui.data.model;

import android.content.Intent;
import android.os.Bundle;

import com.cylanex.sdk.core.db.annotation.Column;
import com.cylanex.sdk.core.db.annotation.Table;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "account")
public class Account {

    /**
     * Key column with autoGen false: the id comes from the parsed data (userInfo.id or the id
     * extra), so accounts with the same server id share one key.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;
    @Column(name = "username")
    private String username;
    @Column(name = "email")
    private String email;
    @Column(name = "mobile")
    private String mobile;
    @Column(name = "score")
    private int score;
    @Column(name = "token")
    private String token;
    @Column(name = "nickname")
    private String nickname;
    @Column(name = "id_card")
    private String idCard;
    @Column(name = "real_name")
    private String realName;
    @Column(name = "portrait")
    private String portrait;
    @Column(name = "promote_id")
    private int promoteId;
    @Column(name = "expires_in")
    private int expiresIn;
    /**
     * Read from userInfo.has_password; this field, not isPassword, is what hasSecurityCode tests.
     */
    @Column(name = "has_password")
    private int hasPassword;
    @Column(name = "is_password")
    private int isPassword;//判断是否有安全密码
    @Column(name = "visitors")
    private int visitors;//判断是否是游客登录

    @Column(name = "pi")
    private String pi;//信鸽推送标识

    /**
     * Neither format nor formatAppAuth sets this, so parsed accounts keep the default 1.
     */
    @Column(name = "is_report")
    private int isReport = 1;//是否上报,1:上报,2:不上报

    /**
     * Like pi, this is never filled by the parsers here; only its setter changes it.
     */
    @Column(name = "id_card_status")
    private int idCardStatus;//实名认证审核状态 0失败 1通过 2待审核

    /**
     * Parses one reply such as {"code":..,"msg":..,"time":..,"data":{...}}. It throws
     * JSONException when the text is not a JSON object, and a missing code, msg or time reads as
     * 0, "" and 0.
     */
    public static ResultBody<Account> format(String data) throws JSONException {
        Account user;
        ResultBody<Account> result;
        JSONObject http = new JSONObject(data);
        int code = http.optInt("code");
        String msg = http.optString("msg");
        long time = http.optLong("time");
        // optJSONObject returns null when data is absent or not an object (say an array or a
        // string), so such replies take the else branch and carry no account.
        if (http.has("data") && http.optJSONObject("data") != null) {
            user = new Account();
            JSONObject dd = http.optJSONObject("data") != null ? http.optJSONObject("data") : new JSONObject();
            // A missing userInfo falls back to an empty object, so every field below gets its
            // optInt 0 or optString "" default. For example, data {"visitors":1} yields id 0,
            // username "" and visitors 1.
            JSONObject ds = dd != null && dd.optJSONObject("userInfo") != null ? dd.optJSONObject("userInfo") : new JSONObject();
            user.setId(ds != null ? ds.optInt("id") : 0);
            user.setUsername(ds != null ? ds.optString("username") : "");
            user.setEmail(ds != null ? ds.optString("email") : "");
            user.setMobile(ds != null ? ds.optString("mobile") : "");
            user.setScore(ds != null ? ds.optInt("score") : 0);
            user.setToken(ds != null ? ds.optString("token") : "");
            user.setNickname(ds != null ? ds.optString("nickname") : "");
            user.setIdCard(ds != null ? ds.optString("idcard") : "");
            user.setRealName(ds != null ? ds.optString("realname") : "");
            user.setPortrait(ds != null ? ds.optString("portrait") : "");
            user.setPromoteId(ds != null ? ds.optInt("promote_id") : 0);
            user.setExpiresIn(ds != null ? ds.optInt("expires_in") : 0);
            user.setHasPassword(ds != null ? ds.optInt("has_password") : 0);
            // isPassword and visitors sit on data beside userInfo, not inside it.
            user.setIsPassword(dd != null ? dd.optInt("is_password") : 0);
            user.setVisitors(dd != null ? dd.optInt("visitors") : 0);
            // Only a success code writes the account to the local store; for any other code the
            // account is still returned but not saved.
            if (code == ResultBody.SUCCESS) {
                AccountManager.with().modifyAccount(user);
            }
            result = ResultBody.create(user, code, msg, time);
        } else {
            result = ResultBody.create(code, msg, time);
        }
        return result;
    }

    /**
     * Builds an account from the extras of a returned Intent; data itself must not be null, since
     * getExtras is called on it. Nothing is saved, and hasPassword, isPassword and visitors stay
     * 0.
     */
    public static ResultBody<Account> formatAppAuth(Intent data) {
        // With no extras, Bundle.EMPTY makes every read below return its given default of 0 or "".
        Bundle extras = data.getExtras() != null ? data.getExtras() : Bundle.EMPTY;
        Account account = new Account();
        account.setId(extras.getInt("id", 0));
        account.setUsername(extras.getString("username", ""));
        account.setEmail(extras.getString("email", ""));
        account.setMobile(extras.getString("mobile", ""));
        account.setScore(extras.getInt("score", 0));
        account.setToken(extras.getString("token", ""));
        account.setNickname(extras.getString("nickname", ""));
        account.setIdCard(extras.getString("idcard", ""));
        account.setRealName(extras.getString("realname", ""));
        account.setPortrait(extras.getString("portrait", ""));
        account.setPromoteId(extras.getInt("promote_id", 0));
        account.setExpiresIn(extras.getInt("expires_in", 0));
        // The result code and message travel in the same Bundle; a missing code reads as 0.
        int code = extras.getInt("code", 0);
        String msg = extras.getString("msg", "");
        // Unlike format, no time is passed.
        return ResultBody.create(account, code, msg);
    }

    /**
     * 判断是否绑定手机号码
     */
    public boolean hasMobile() {
        // True only when the stored mobile passes TextHelper.isNotEmpty, since getMobile has
        // already mapped a rejected value to "".
        return TextHelper.isNotEmpty(getMobile());
    }

    /**
     * 判断是否设置安全密码
     */
    public boolean hasSecurityCode() {
        // Only exactly 1 counts; any other has_password value, including the parsers' 0 default,
        // returns false.
        return getHasPassword() == 1;
    }

    /**
     * 判断是否已经实名认证
     */
    public boolean isRealNameAuth() {
        // Needs both idCard and realName non-empty. idCardStatus is not consulted, so a record
        // with status 2 and both fields set still returns true.
        return TextHelper.isNotEmpty(getIdCard()) &&
                TextHelper.isNotEmpty(getRealName());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * This getter and the token, idCard, realName and pi getters return "" whenever
     * TextHelper.isNotEmpty rejects the stored value.
     */
    public String getMobile() {
        return TextHelper.isNotEmpty(mobile) ? mobile : "";
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getToken() {
        return TextHelper.isNotEmpty(token) ? token : "";
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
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

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public int getPromoteId() {
        return promoteId;
    }

    public void setPromoteId(int promoteId) {
        this.promoteId = promoteId;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public int getHasPassword() {
        return hasPassword;
    }

    public void setHasPassword(int hasPassword) {
        this.hasPassword = hasPassword;
    }

    public int getIsPassword() {
        return isPassword;
    }

    public void setIsPassword(int isPassword) {
        this.isPassword = isPassword;
    }

    public int getVisitors() {
        return visitors;
    }

    public void setVisitors(int visitors) {
        this.visitors = visitors;
    }

    public String getPi() {
        return TextHelper.isNotEmpty(pi) ? pi : "";
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public int getIsReport() {
        return isReport;
    }

    public void setIsReport(int isReport) {
        this.isReport = isReport;
    }

    public int getIdCardStatus() {
        return idCardStatus;
    }

    public void setIdCardStatus(int idCardStatus) {
        this.idCardStatus = idCardStatus;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so a null mobile or token appears as null here even though its
        // getter returns "".
        return "{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", mobile='" + mobile + '\'' +
                ", score=" + score +
                ", token='" + token + '\'' +
                ", nickname='" + nickname + '\'' +
                ", idCard='" + idCard + '\'' +
                ", realName='" + realName + '\'' +
                ", portrait='" + portrait + '\'' +
                ", promoteId=" + promoteId +
                ", expiresIn=" + expiresIn +
                ", hasPassword=" + hasPassword +
                ", isPassword=" + isPassword +
                ", visitors=" + visitors +
                ", pi='" + pi + '\'' +
                ", isReport=" + isReport +
                ", idCardStatus=" + idCardStatus +
                '}';
    }
}
