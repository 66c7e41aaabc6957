/*
 * Turns a server JSON response into a list of activity entries wrapped in a ResultBody, and lets
 * each entry pass between Android components as a Parcelable. format reads the top-level code, msg
 * and time first. When "data" is a JSON object, it builds one entry per element of that object's
 * "list" array through the setters. Otherwise it returns a body built from the status fields
 * alone. The Parcel constructor and writeToParcel must handle the sixteen fields in the same order
 * and with the same types, because a Parcel stores values by position only. CREATOR connects the
 * two for the platform.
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
 * 活动公告列表数据实体类
 */
public class RebateActivityList implements Parcelable {

    /**
     * format fills text fields with optString and numeric fields with optInt, so a key absent from
     * the response leaves an empty string or 0 rather than an exception.
     */
    private String id;
    private String title;
    private String content;
    private String type_name;
    private String bt_type_id;
    private String starttime;
    private String endtime;
    private String introduce;
    private int pid_type;
    private String activity_description;
    private int activity_time;
    private String reward_type_name;
    private String bt_id;
    private String href;
    private int is_read;
    private int is_read_list;

    /**
     * Used by format, which creates an empty entry and then fills it field by field through the
     * setters.
     */
    public RebateActivityList() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Moving or removing one read
     * without the matching write shifts every later field and mixes up readString and readInt
     * positions.
     */
    protected RebateActivityList(Parcel in) {
        id = in.readString();
        title = in.readString();
        content = in.readString();
        type_name = in.readString();
        bt_type_id = in.readString();
        starttime = in.readString();
        endtime = in.readString();
        introduce = in.readString();
        pid_type = in.readInt();
        activity_description = in.readString();
        activity_time = in.readInt();
        reward_type_name = in.readString();
        bt_id = in.readString();
        href = in.readString();
        is_read = in.readInt();
        is_read_list = in.readInt();
    }

    /**
     * Only the JSONObject constructor can throw here, when the response is not a valid JSON
     * object; every other lookup uses opt methods that fall back to defaults. For example,
     * {"code":1,"msg":"ok","time":5,"data":{"list":[{..},{..}]}} yields a body with code 1, msg
     * "ok", time 5 and a two-entry list.
     */
    public static ResultBody<List<RebateActivityList>> format(final String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        // Missing status keys give code 0, msg "" and time 0 rather than failing.
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        ResultBody<List<RebateActivityList>> body;
        // Both checks are needed: has() alone would accept "data":null or "data":[], for which
        // optJSONObject returns null. Those cases take the status-only branch.
        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataJson = jsonObject.optJSONObject("data");
            List<RebateActivityList> rebateActivityList = new ArrayList<>();
            JSONArray jsonArray;
            if (dataJson != null) {
                jsonArray = dataJson.optJSONArray("list");
            } else {
                jsonArray = new JSONArray();
            }
            // optJSONArray returns null when "list" is missing or is not an array. count then
            // becomes 0 and the body carries an empty list rather than null.
            for (int i = 0, count = (jsonArray != null ? jsonArray.length() : 0); i < count; i++) {
                JSONObject element = jsonArray.optJSONObject(i);
                RebateActivityList rebateActivity = new RebateActivityList();
                rebateActivity.setId(element.optString("id"));
                rebateActivity.setTitle(element.optString("title"));
                rebateActivity.setContent(element.optString("content"));
                rebateActivity.setType_name(element.optString("type_name"));
                rebateActivity.setBt_type_id(element.optString("bt_type_id"));
                rebateActivity.setStarttime(element.optString("starttime"));
                rebateActivity.setEndtime(element.optString("endtime"));
                rebateActivity.setIntroduce(element.optString("introduce"));
                rebateActivity.setPid_type(element.optInt("pid_type"));
                rebateActivity.setActivity_description(element.optString("activity_description"));
                rebateActivity.setActivity_time(element.optInt("activity_time"));
                rebateActivity.setReward_type_name(element.optString("reward_type_name"));
                // The link comes from the response key spelled "hearf". Changing the key here
                // changes which server field getHref returns.
                rebateActivity.setHref(element.optString("hearf"));
                rebateActivity.setIs_read(element.optInt("is_read"));
                rebateActivity.setIs_read_list(element.optInt("is_read_list"));
                rebateActivityList.add(rebateActivity);
            }
            // Reached even when no entries were parsed, so callers can tell "data present but
            // empty" from "no data object" by whether the body carries a list.
            body = ResultBody.create(rebateActivityList, code, msg, time);
        } else {
            // No "data" object: the body holds only code, msg and time.
            body = ResultBody.create(code, msg, time);
        }
        return body;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public String getBt_type_id() {
        return bt_type_id;
    }

    public void setBt_type_id(String bt_type_id) {
        this.bt_type_id = bt_type_id;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public int getPid_type() {
        return pid_type;
    }

    public void setPid_type(int pid_type) {
        this.pid_type = pid_type;
    }

    public String getActivity_description() {
        return activity_description;
    }

    public void setActivity_description(String activity_description) {
        this.activity_description = activity_description;
    }

    public int getActivity_time() {
        return activity_time;
    }

    public void setActivity_time(int activity_time) {
        this.activity_time = activity_time;
    }

    public String getReward_type_name() {
        return reward_type_name;
    }

    public void setReward_type_name(String reward_type_name) {
        this.reward_type_name = reward_type_name;
    }

    public String getBt_id() {
        return bt_id;
    }

    public void setBt_id(String bt_id) {
        this.bt_id = bt_id;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getIs_read() {
        return is_read;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    public int getIs_read_list() {
        return is_read_list;
    }

    public void setIs_read_list(int is_read_list) {
        this.is_read_list = is_read_list;
    }

    /**
     * 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(type_name);
        dest.writeString(bt_type_id);
        dest.writeString(starttime);
        dest.writeString(endtime);
        dest.writeString(introduce);
        dest.writeInt(pid_type);
        dest.writeString(activity_description);
        dest.writeInt(activity_time);
        dest.writeString(reward_type_name);
        dest.writeString(bt_id);
        dest.writeString(href);
        dest.writeInt(is_read);
        dest.writeInt(is_read_list);
    }

    /**
     * The platform finds this static field by its exact name CREATOR when unparceling, so it must
     * stay public, static and so named.
     */
    public static final Parcelable.Creator<RebateActivityList> CREATOR = new Parcelable.Creator<RebateActivityList>() {
        @Override
        public RebateActivityList createFromParcel(Parcel in) {
            return new RebateActivityList(in);
        }

        @Override
        public RebateActivityList[] newArray(int size) {
            return new RebateActivityList[size];
        }
    };

    /**
     * Produces one line with every field. String fields are quoted and int fields are bare, and
     * the class name is left out.
     */
    @Override
    public String toString() {
        return "{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", type_name='" + type_name + '\'' +
                ", bt_type_id='" + bt_type_id + '\'' +
                ", starttime='" + starttime + '\'' +
                ", endtime='" + endtime + '\'' +
                ", introduce='" + introduce + '\'' +
                ", pid_type=" + pid_type +
                ", activity_description='" + activity_description + '\'' +
                ", activity_time=" + activity_time +
                ", reward_type_name='" + reward_type_name + '\'' +
                ", bt_id='" + bt_id + '\'' +
                ", href='" + href + '\'' +
                ", is_read=" + is_read +
                ", is_read_list=" + is_read_list +
                '}';
    }
}
