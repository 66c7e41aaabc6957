/*
 * Parses the common-question category list into ServiceQuestion items holding an id and a name,
 * and lets them move as Parcelables. format builds one item per element of data.list.
 * ServiceQuestionAdapter draws each item's name as a row.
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
 * 常见问题分类
 */
public class ServiceQuestion implements Parcelable {

    private int id;
    private String name;

    public ServiceQuestion() {
    }

    /**
     * Reads id then name, matching the write order in writeToParcel.
     */
    protected ServiceQuestion(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    /**
     * data.list[].{id, name}
     */
    public static ResultBody<List<ServiceQuestion>> format(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        JSONObject data = jsonObject.optJSONObject("data");
        // Without data or data.list, array is null and an empty list is returned.
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<ServiceQuestion> list = new ArrayList<>();
        for (int i = 0, count = (array != null ? array.length() : 0); i < count; i++) {
            JSONObject element = array.optJSONObject(i);
            ServiceQuestion item = new ServiceQuestion();
            // A missing id gives 0, and a missing name gives an empty string.
            item.id = element.optInt("id");
            item.name = element.optString("name");
            list.add(item);
        }
        return ResultBody.create(list, code, msg, time);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor: id first, then name.
        dest.writeInt(id);
        dest.writeString(name);
    }

    /**
     * Creator Android uses to rebuild ServiceQuestion instances from a Parcel.
     */
    public static final Parcelable.Creator<ServiceQuestion> CREATOR = new Parcelable.Creator<ServiceQuestion>() {
        @Override
        public ServiceQuestion createFromParcel(Parcel in) {
            return new ServiceQuestion(in);
        }

        @Override
        public ServiceQuestion[] newArray(int size) {
            return new ServiceQuestion[size];
        }
    };
}
