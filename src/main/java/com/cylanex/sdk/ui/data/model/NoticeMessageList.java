/*
 * Turns the notice list response into NoticeMessageList items plus two counters, and lets each
 * item move as a Parcelable. format reads the envelope, builds one object per element of
 * data.list, and passes the list with total and read_total to the two-counter MessageBody.build
 * before wrapping it in a ResultBody. The Parcel constructor and writeToParcel must keep the same
 * five-field order.
 */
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
 * 公告消息列表
 */
public class NoticeMessageList implements Parcelable {

    /**
     * Public and read directly, since no getter exists for it.
     */
    public int id;
    private String title;
    private String description;
    private String createTime;
    private int isRead;

    public NoticeMessageList() {
    }

    /**
     * Order must match writeToParcel exactly: id, title, description, createTime, isRead.
     */
    protected NoticeMessageList(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        createTime = in.readString();
        isRead = in.readInt();
    }

    /**
     * data.{total, read_total, list[].{id, title, description, createtime, is_read}}；错误码时也返回消息体（计数为0）
     */
    public static ResultBody<MessageBody<List<NoticeMessageList>>> format(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        JSONObject data = jsonObject.optJSONObject("data");
        // A missing data object leaves array null, so the list stays empty.
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<NoticeMessageList> list = new ArrayList<>();
        // count is fixed before the loop, and is 0 when there is no array.
        for (int i = 0, count = (array != null ? array.length() : 0); i < count; i++) {
            JSONObject element = array.optJSONObject(i);
            NoticeMessageList message = new NoticeMessageList();
            message.id = element.optInt("id");
            message.title = element.optString("title");
            message.description = element.optString("description");
            message.createTime = element.optString("createtime");
            message.isRead = element.optInt("is_read");
            list.add(message);
        }
        // Both counters fall back to 0 without data, so {"code":500} still produces a body with
        // total 0, readTotal 0 and an empty list.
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

    /**
     * Android calls this creator to rebuild items from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<NoticeMessageList> CREATOR = new Parcelable.Creator<NoticeMessageList>() {
        @Override
        public NoticeMessageList createFromParcel(Parcel in) {
            return new NoticeMessageList(in);
        }

        @Override
        public NoticeMessageList[] newArray(int size) {
            return new NoticeMessageList[size];
        }
    };
}
