package com.cylanex.sdk.ui.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动消息列表
 */
public class ActivityMessageList implements Parcelable {

    public int id;
    private String title;
    private String description;
    private String createTime;
    private int isRead;

    public ActivityMessageList() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Adding, removing or reordering a
     * field means changing both places.
     */
    protected ActivityMessageList(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        createTime = in.readString();
        isRead = in.readInt();
    }

    /**
     * data.{total, read_total, list[].{id, title, description, createtime, is_read}}；错误码时也返回消息体（计数为0）
     */
    public static ResultBody<MessageBody<List<ActivityMessageList>>> format(String response) throws JSONException {
        // Throws JSONException only when the whole response is not a JSON object. Any missing key
        // falls back to 0 for numbers or "" for strings.
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        JSONObject data = jsonObject.optJSONObject("data");
        // A missing data object or list produces an empty list, never null.
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<ActivityMessageList> list = new ArrayList<>();
        for (int i = 0, count = (array != null ? array.length() : 0); i < count; i++) {
            JSONObject element = array.optJSONObject(i);
            ActivityMessageList message = new ActivityMessageList();
            message.id = element.optInt("id");
            message.title = element.optString("title");
            message.description = element.optString("description");
            message.createTime = element.optString("createtime");
            message.isRead = element.optInt("is_read");
            list.add(message);
        }
        // Counts default to 0 when data is absent, so an error response still carries a
        // MessageBody with an empty list.
        int total = data != null ? data.optInt("total") : 0;
        int readTotal = data != null ? data.optInt("read_total") : 0;
        return ResultBody.create(MessageBody.build(total, readTotal, list), code, msg, time);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getIsRead() {
        return isRead;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(createTime);
        dest.writeInt(isRead);
    }

    public static final Parcelable.Creator<ActivityMessageList> CREATOR = new Parcelable.Creator<ActivityMessageList>() {
        @Override
        public ActivityMessageList createFromParcel(Parcel in) {
            return new ActivityMessageList(in);
        }

        @Override
        public ActivityMessageList[] newArray(int size) {
            return new ActivityMessageList[size];
        }
    };
}
