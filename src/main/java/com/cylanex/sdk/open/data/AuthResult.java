/*
 * Carries the result of login or real-name verification: a status code plus user id, nickname,
 * play token, ID card number and real name. It travels between Android components as a Parcelable.
 * The static builders fill it from a secondary-account login result or from raw fields, and they
 * choose the status code. When the stored ID card number or real name is empty, their getters fall
 * back to the values held by AccountManager.
 */
package com.cylanex.sdk.open.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.SecondaryAccountLoginResult;

public class AuthResult implements Parcelable {
    private int code;//实名认证状态： 0-未认证， 1-已认证
    private String uid;//用户标识
    private String nickname;//用户昵称
    private String token;//userPlayToken
    private String idCard;//用户身份证
    private String realName;//用户真实姓名

    /**
     * Starts with code AUTH_FAILURE (0) and leaves every string null. The plain string getters
     * then return null, while getIdCard and getRealName fall back to AccountManager.
     */
    public AuthResult() {
        this.code = ResultCode.AUTH_FAILURE;
    }

    /**
     * Unlike the no-arg constructor, every string field starts as an empty string, not null.
     */
    public AuthResult(int code) {
        this.code = code;
        this.uid = "";
        this.nickname = "";
        this.token = "";
        this.idCard = "";
        this.realName = "";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * values into the wrong fields.
     */
    protected AuthResult(Parcel in) {
        this.code = in.readInt();
        this.uid = in.readString();
        this.nickname = in.readString();
        this.token = in.readString();
        this.idCard = in.readString();
        this.realName = in.readString();
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIdCard() {
        // A null or empty stored value is replaced by the ID card number from AccountManager, so
        // this may return data this object never received.
        return TextHelper.isNotEmpty(idCard) ? idCard : AccountManager.with().getIdCard();
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getRealName() {
        // Same fallback as getIdCard, using AccountManager's real name.
        return TextHelper.isNotEmpty(realName) ? realName : AccountManager.with().getRealName();
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    /**
     * Prints the raw fields, so the AccountManager fallback used by the getters does not appear
     * here.
     */
    @Override
    public String toString() {
        return "AuthResult{" +
                "code=" + code +
                ", uid='" + uid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", token='" + token + '\'' +
                ", idCard='" + idCard + '\'' +
                ", realName='" + realName + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.uid);
        dest.writeString(this.nickname);
        dest.writeString(this.token);
        dest.writeString(this.idCard);
        dest.writeString(this.realName);
    }

    public static final Creator<AuthResult> CREATOR = new Creator<AuthResult>() {
        @Override
        public AuthResult createFromParcel(Parcel in) {
            return new AuthResult(in);
        }

        @Override
        public AuthResult[] newArray(int size) {
            return new AuthResult[size];
        }
    };

    /**
     * Only the code is set; all strings stay null.
     */
    public static AuthResult buildRealNameAuthResult(int code) {
        AuthResult authResult = new AuthResult();
        authResult.setCode(code);
        return authResult;
    }

    public static AuthResult buildRealNameAuthResult(SecondaryAccountLoginResult result) {
        AuthResult authResult = new AuthResult();
        authResult.setCode(ResultCode.REAL_NAME_AUTH_SUCCESS);//已实名
        authResult.setUid(result.getUid());
        authResult.setNickname(result.getNickname());
        authResult.setToken(result.getUserPlayToken());
        authResult.setIdCard(result.getIdCard());
        authResult.setRealName(result.getRealName());
        return authResult;
    }

    /**
     * Code becomes REAL_NAME_AUTH_SUCCESS (1) only when both realName and idCard are non-empty.
     * For example, a realName that is set with an empty idCard yields REAL_NAME_AUTH_NOT_PERFORMED
     * (0), and both identity fields stay null so their getters fall back to AccountManager.
     */
    public static AuthResult buildRealNameAuthResult(String uid, String nickname, String userPlayToken, String realName, String idCard) {
        AuthResult authResult = new AuthResult();
        authResult.setUid(uid);
        authResult.setNickname(nickname);
        authResult.setToken(userPlayToken);
        if (TextHelper.isNotEmpty(realName) && TextHelper.isNotEmpty(idCard)) {
            authResult.setCode(ResultCode.REAL_NAME_AUTH_SUCCESS);//实名认证成功
            authResult.setIdCard(idCard);
            authResult.setRealName(realName);
        } else {
            authResult.setCode(ResultCode.REAL_NAME_AUTH_NOT_PERFORMED);//未实名认证
        }
        return authResult;
    }
}
