/*
 * Holds a user's real-name verification data, the real name and the ID card number, parsed from a
 * server response. format fills the object through the setters, and the getters return an empty
 * string whenever TextHelper.isNotEmpty rejects the stored value.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameResult {

    public static ResultBody<RealNameResult> format(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        ResultBody body;
        // A missing or non-object data yields a result with only code, msg and time; a data object
        // without realname or idcard gives empty strings for them.
        if (!(jsonObject.has("data") && jsonObject.optJSONObject("data") != null)) {
            body = ResultBody.create(code, msg, time);
        } else {
            JSONObject data = jsonObject.optJSONObject("data");
            RealNameResult realNameResult = new RealNameResult();
            realNameResult.setRealName(data != null ? data.optString("realname") : "");
            realNameResult.setIdCard(data != null ? data.optString("idcard") : "");
            body = ResultBody.create(realNameResult, code, msg, time);
        }
        return body;
    }

    private String realName;    //真实姓名
    private String idCard;      //身份证号

    public String getRealName() {
        return TextHelper.isNotEmpty(realName) ? realName : "";
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIdCard() {
        return TextHelper.isNotEmpty(idCard) ? idCard : "";
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so an unset value shows as null here and may differ from what its
        // getter returns.
        return "{" +
                "realName='" + realName + '\'' +
                ", idCard='" + idCard + '\'' +
                '}';
    }
}
