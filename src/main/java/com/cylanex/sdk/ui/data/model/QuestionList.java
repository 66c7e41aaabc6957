/*
 * Parses the common-question list response into QuestionList items holding an id and a title, and
 * lets them move as Parcelables. format builds one item per element of data.list.
 * QuestionListAdapter shows each item's title as a row.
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
 * 常见问题列表
 */
public class QuestionList implements Parcelable {

    private int id;
    private String title;

    public QuestionList() {
    }

    /**
     * Reads id then title, the same order in which writeToParcel writes them.
     */
    protected QuestionList(Parcel in) {
        id = in.readInt();
        title = in.readString();
    }

    /**
     * data.list[].{id, title}
     */
    public static ResultBody<List<QuestionList>> format(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        JSONObject data = jsonObject.optJSONObject("data");
        // Without data or data.list, array is null and an empty list is returned.
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<QuestionList> list = new ArrayList<>();
        for (int i = 0, count = (array != null ? array.length() : 0); i < count; i++) {
            JSONObject element = array.optJSONObject(i);
            QuestionList item = new QuestionList();
            // A missing id becomes 0, and a missing title becomes an empty string.
            item.id = element.optInt("id");
            item.title = element.optString("title");
            list.add(item);
        }
        return ResultBody.create(list, code, msg, time);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor, so any new field has to be added at the same
        // position on both sides.
        dest.writeInt(id);
        dest.writeString(title);
    }

    /**
     * Creator Android uses to rebuild QuestionList instances from a Parcel.
     */
    public static final Parcelable.Creator<QuestionList> CREATOR = new Parcelable.Creator<QuestionList>() {
        @Override
        public QuestionList createFromParcel(Parcel in) {
            return new QuestionList(in);
        }

        @Override
        public QuestionList[] newArray(int size) {
            return new QuestionList[size];
        }
    };
}
