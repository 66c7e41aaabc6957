/*
 * Turns the comment-reply list response into CommentMessageList items plus three counters, and
 * lets each item move between components as a Parcelable. format reads the code/msg/time envelope,
 * builds one object per entry of data.list, then puts the list with total, read_total and
 * reply_total into a MessageBody inside a ResultBody. The Parcel constructor and writeToParcel
 * must handle the six fields in the same order.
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
 * 留言回复消息列表
 */
public class CommentMessageList implements Parcelable {

    /**
     * Public with no getter, unlike the other fields, so callers read the id directly.
     */
    public int id;
    private String message;//留言内容
    private String replyMessage;//回复内容
    private String createTime;
    /**
     * Raw int from is_read; a missing key gives 0.
     */
    private int isRead;
    private int status;//0 未回复 1 已回复

    public CommentMessageList() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, message, replyMessage, createTime,
     * isRead, status. Changing the order on one side only shifts every later field.
     */
    protected CommentMessageList(Parcel in) {
        id = in.readInt();
        message = in.readString();
        replyMessage = in.readString();
        createTime = in.readString();
        isRead = in.readInt();
        status = in.readInt();
    }

    /**
     * data.{total, read_total, reply_total, list[].{id, message, replymessage, createtime, is_read, status}}；错误码时也返回消息体（计数为0）
     */
    public static ResultBody<MessageBody<List<CommentMessageList>>> format(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        JSONObject data = jsonObject.optJSONObject("data");
        // A missing data object leaves array null, so the loop runs zero times and the list stays
        // empty instead of failing.
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<CommentMessageList> list = new ArrayList<>();
        // count is taken once up front, and is 0 when array is null.
        for (int i = 0, count = (array != null ? array.length() : 0); i < count; i++) {
            JSONObject element = array.optJSONObject(i);
            CommentMessageList comment = new CommentMessageList();
            comment.id = element.optInt("id");
            comment.message = element.optString("message");
            comment.replyMessage = element.optString("replymessage");
            comment.createTime = element.optString("createtime");
            comment.isRead = element.optInt("is_read");
            comment.status = element.optInt("status");
            list.add(comment);
        }
        // With no data object, all three counters fall back to 0, so an error answer still yields
        // a body: {"code":500} gives total 0, readTotal 0, replyTotal 0 and an empty list.
        int total = data != null ? data.optInt("total") : 0;
        int readTotal = data != null ? data.optInt("read_total") : 0;
        int replyTotal = data != null ? data.optInt("reply_total") : 0;
        return ResultBody.create(MessageBody.build(total, readTotal, replyTotal, list), code, msg, time);
    }

    public String getMessage() {
        return message;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getIsRead() {
        return isRead;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(message);
        dest.writeString(replyMessage);
        dest.writeString(createTime);
        dest.writeInt(isRead);
        dest.writeInt(status);
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<CommentMessageList> CREATOR = new Parcelable.Creator<CommentMessageList>() {
        @Override
        public CommentMessageList createFromParcel(Parcel in) {
            return new CommentMessageList(in);
        }

        @Override
        public CommentMessageList[] newArray(int size) {
            return new CommentMessageList[size];
        }
    };
}
