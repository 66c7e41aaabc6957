/*
 * Parses a common-question detail response into public title, createTime and content fields
 * wrapped in a ResultBody.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常见问题详情
 */
public class QuestionDetail {

    public String title;
    public String createTime;
    public String content;//详情页地址

    /**
     * data.{title, createtime, content}
     */
    public static ResultBody<QuestionDetail> format(String response) throws JSONException {
        JSONObject http = new JSONObject(response);
        int code = http.optInt("code");
        String msg = http.optString("msg");
        long time = http.optLong("time");
        JSONObject data = http.optJSONObject("data");
        // With no data object, no QuestionDetail is created, and the create overload that takes no
        // payload carries only code, msg and time.
        if (data == null) {
            return ResultBody.create(code, msg, time);
        }
        QuestionDetail detail = new QuestionDetail();
        // Each field maps to one key, and a missing key gives an empty string.
        detail.title = data.optString("title");
        detail.createTime = data.optString("createtime");
        detail.content = data.optString("content");
        return ResultBody.create(detail, code, msg, time);
    }
}
