/*
 * Describes one customer-service contact channel: a title, a value, a logo and a flag that tells a
 * WeChat channel from a QQ one. format turns a server response into a list of these entries. The
 * class is a Parcelable, so entries can pass between Android components, and the Parcel
 * constructor and writeToParcel share one field order.
 */
package com.cylanex.sdk.ui.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineService implements Parcelable {


    private String title;
    private String value;
    private String logo;
    private boolean isWeChat;

    /**
     * Reads title, value, logo and the flag in the same order writeToParcel writes them.
     */
    protected OnlineService(Parcel in) {
        title = in.readString();
        value = in.readString();
        logo = in.readString();
        isWeChat = in.readByte() != 0;
    }

    public OnlineService() {
    }


    /**
     * When data is a JSON object, the result always has exactly two entries, QQ first and WeChat
     * second, even if the server sent neither sub-object. Each channel's title and value come from
     * its own object, sdkqq or wechat, and its logo comes from the value key of a separate icon
     * object, sdkqq_icon or wechat_icon.
     */
    public static ResultBody<List<OnlineService>> format(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");

        if (!(jsonObject.has("data") && jsonObject.optJSONObject("data") != null)) {
            return ResultBody.create(code, msg, time);
        } else {
            JSONObject data = jsonObject.optJSONObject("data");
            JSONObject json;
            List<OnlineService> onlineServiceList = new ArrayList<>();

            json = data != null ? data.optJSONObject("sdkqq") : new JSONObject();
            OnlineService qqServiceAccount = new OnlineService();
            // If sdkqq is missing, the title falls back to a fixed Chinese label and the value to
            // an empty string; a present object with no title key gives an empty title instead.
            qqServiceAccount.setTitle(json != null ? json.optString("title") : "QQ公众号");
            qqServiceAccount.setValue(json != null ? json.optString("value") : "");
            json = data != null ? data.optJSONObject("sdkqq_icon") : new JSONObject();
            qqServiceAccount.setLogo(json != null ? json.optString("value") : "");
            // The flag is set by list position, not read from the response.
            qqServiceAccount.setWeChat(false);
            onlineServiceList.add(qqServiceAccount);

            // json is reused for each sub-object, so every field must be read before the next
            // lookup replaces it.
            json = data != null ? data.optJSONObject("wechat") : new JSONObject();
            OnlineService weChatServiceAccount = new OnlineService();
            weChatServiceAccount.setTitle(json != null ? json.optString("title") : "微信公众号");
            weChatServiceAccount.setValue(json != null ? json.optString("value") : "");
            json = data != null ? data.optJSONObject("wechat_icon") : new JSONObject();
            weChatServiceAccount.setLogo(json != null ? json.optString("value") : "");
            weChatServiceAccount.setWeChat(true);
            onlineServiceList.add(weChatServiceAccount);

            return ResultBody.create(onlineServiceList, code, msg, time);
        }
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public boolean isWeChat() {
        return isWeChat;
    }

    public void setWeChat(boolean weChat) {
        isWeChat = weChat;
    }

    public static final Creator<OnlineService> CREATOR = new Creator<OnlineService>() {
        public OnlineService createFromParcel(Parcel source) {
            return new OnlineService(source);
        }

        public OnlineService[] newArray(int size) {
            return new OnlineService[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Uses the same order as the Parcel constructor, with the flag stored as a single 1 or 0 byte.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(value);
        dest.writeString(logo);
        dest.writeByte((byte) (isWeChat ? 1 : 0));
    }
}
