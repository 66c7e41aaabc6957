/*
 * Parses the reply for one feedback message. It takes the user's message, the reply and their
 * times from data.opinion into a CommentMessageDetail inside a ResultBody, keeping the times as
 * the server's strings.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentMessageDetail {

    /**
     * The fields are public and also have getters and setters; format fills them through the
     * setters.
     */
    public String message;//留言内容
    public String createTime;//留言时间
    public String replyMessage;//回复留言内容
    public String replyCreateTime;//回复留言时间

    public static ResultBody<CommentMessageDetail> format(String data) throws JSONException {
        ResultBody<CommentMessageDetail> result;
        CommentMessageDetail comment;
        JSONObject http = new JSONObject(data);
        int code = http.optInt("code");
        String msg = http.optString("msg");
        long time = http.optLong("time");
        // An absent or non-object data yields a ResultBody without a detail; new JSONObject throws
        // JSONException if the whole text is not a JSON object.
        if (http.has("data") && http.optJSONObject("data") != null) {
            comment = new CommentMessageDetail();
            JSONObject dd = http.optJSONObject("data") != null ? http.optJSONObject("data") : new JSONObject();
            // optJSONObject gives null when opinion is missing or not an object. Every field below
            // then becomes "", so data {} still returns a detail holding four empty strings.
            JSONObject op = dd != null ? dd.optJSONObject("opinion") : new JSONObject();
            comment.setMessage(op != null ? op.optString("message") : "");
            comment.setCreateTime(op != null ? op.optString("createtime") : "");
            comment.setReplyMessage(op != null ? op.optString("replymessage") : "");
            comment.setReplyCreateTime(op != null ? op.optString("replycreatetime") : "");
            // The detail is attached whatever the code is.
            result = ResultBody.create(comment, code, msg, time);
        } else {
            result = ResultBody.create(code, msg, time);
        }
        return result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(String replyMessage) {
        this.replyMessage = replyMessage;
    }

    public String getReplyCreateTime() {
        return replyCreateTime;
    }

    public void setReplyCreateTime(String replyCreateTime) {
        this.replyCreateTime = replyCreateTime;
    }

    @Override
    public String toString() {
        return "{" +
                "message='" + message + '\'' +
                ", createTime='" + createTime + '\'' +
                ", replyMessage='" + replyMessage + '\'' +
                ", replyCreateTime='" + replyCreateTime + '\'' +
                '}';
    }
}
