/*
 * Holds one gift package entry for display and turns server JSON responses into ResultBody lists
 * of such entries. Two static format methods read the top-level code, msg and time, then build
 * GiftList objects through the setters from the arrays inside the data object. The overload taking
 * a ViewRefreshState merges a recharge array and a free array, marking each entry with isRecharge.
 * Entries also travel between Android components as a Parcelable, so the Parcel constructor and
 * writeToParcel must keep one shared field order.
 */
package com.cylanex.sdk.ui.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylanex.sdk.core.util.ViewRefreshState;
import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftList implements Parcelable {

    private String name;
    private int game_id;
    private String game_name;
    private String game_icon;
    private int num;
    private int gift_status;
    private int id;
    private String Instructions;
    private String content;
    private String starttime;
    private String endtime;
    private String key;
    private String amount;
    private String surplus;
    private int status;
    /**
     * Set only through the constructor, setRecharge or the Parcel; the second format sets it true
     * for entries from recharge_gift and false for entries from free_gift.
     */
    private boolean isRecharge;

    //recharge : 充值送
    //free : 福利礼包
    public GiftList(boolean isRecharge) {
        // The flag is the only state the constructor sets; every other field keeps its default,
        // null or 0, until a setter or the Parcel fills it.
        this.isRecharge = isRecharge;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * shifts every later value, for example reading num where id was written.
     */
    protected GiftList(Parcel in) {
        name = in.readString();
        game_id = in.readInt();
        game_name = in.readString();
        game_icon = in.readString();
        num = in.readInt();
        id = in.readInt();
        status = in.readInt();
        Instructions = in.readString();
        content = in.readString();
        starttime = in.readString();
        endtime = in.readString();
        gift_status = in.readInt();
        key = in.readString();
        amount = in.readString();
        surplus = in.readString();
        // The flag travels as a single byte, and any nonzero value reads back as true.
        isRecharge = in.readByte() != 0;
    }

    /**
     * Parses a flat gift list from data.list, with every entry marked as non-recharge. num,
     * gift_status, amount and surplus are not read here, so they stay 0 or null. Example: a data
     * object holding a list of two objects yields two entries in array order, while a data object
     * without a list yields an empty list.
     */
    public static ResultBody<List<GiftList>> format(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");

        ResultBody body;
        // The check fails both when data is absent and when it holds a non-object such as an
        // array, so either case returns a body with no payload.
        if (!(jsonObject.has("data") && jsonObject.optJSONObject("data") != null)) {
            body = ResultBody.create(code, msg, time);
        } else {
            JSONObject data = jsonObject.optJSONObject("data");
            List<GiftList> giftList = new ArrayList<>();
            JSONArray array = data != null ? data.optJSONArray("list") : new JSONArray();
            // A missing or non-array list gives length 0, so the loop is skipped and an empty list
            // is returned with the server's code.
            int length = array != null ? array.length() : 0;

            for (int i = 0; i < length; i++) {

                JSONObject json = array.optJSONObject(i);

                GiftList obj = new GiftList(false);

                obj.setName(json.optString("name")); //礼包名称

                obj.setGame_id(json.optInt("game_id")); //游戏ID

                // This parser reads the game name from the key gamename, while both loops in the
                // other format read game_name.
                obj.setGame_name(json.optString("gamename")); //游戏名称

                obj.setGame_icon(json.optString("icon")); //图标

                obj.setId(json.optInt("id")); //礼包ID

                obj.setInstructions(json.optString("Instructions")); //礼包说明

                obj.setContent(json.optString("content")); //礼包内容

                obj.setStarttime(json.optString("starttime")); //开始时间

                obj.setEndtime(json.optString("endtime")); //结束时间

                obj.setKey(json.optString("key")); //密钥

                giftList.add(obj);
            }
            body = ResultBody.create(giftList, code, msg, time);
        }

        return body;
    }

    /**
     * Builds one list from two arrays in data: recharge_gift entries first, flagged isRecharge
     * true, then free_gift entries, flagged false. Both loops also read num, gift_status, amount
     * and surplus. Example: a first-page response with 2 recharge and 3 free gifts gives 5
     * entries, the first 2 marked recharge; the same response with pageState LoadMore gives only
     * the 3 free entries.
     */
    public static ResultBody<List<GiftList>> format(String jsonString, ViewRefreshState pageState) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");

        ResultBody body;
        if (!(jsonObject.has("data") && jsonObject.optJSONObject("data") != null)) {
            body = ResultBody.create(code, msg, time);
        } else {
            JSONObject data = jsonObject.optJSONObject("data");
            List<GiftList> giftList = new ArrayList<>();
            JSONArray array;
            int length;

            // recharge gifts are only part of the first page
            if (pageState != ViewRefreshState.LoadMore) {

                // A missing recharge_gift yields a null array and length 0, so no recharge entries
                // are added.
                array = data != null ? data.optJSONArray("recharge_gift") : new JSONArray();
                length = array != null ? array.length() : 0;

                for (int i = 0; i < length; i++) {

                    JSONObject json = array.optJSONObject(i);

                    GiftList obj = new GiftList(true);

                    obj.setName(json.optString("name")); //礼包名称

                    obj.setGame_id(json.optInt("game_id")); //游戏ID

                    obj.setGame_name(json.optString("game_name")); //游戏名称

                    obj.setGame_icon(json.optString("icon")); //图标

                    obj.setNum(json.optInt("num"));

                    obj.setId(json.optInt("id")); //礼包ID

                    obj.setGift_status(json.optInt("gift_status")); //礼包状态

                    obj.setInstructions(json.optString("Instructions")); //礼包说明

                    obj.setContent(json.optString("content")); //礼包内容

                    obj.setStarttime(json.optString("starttime")); //开始时间

                    obj.setEndtime(json.optString("endtime")); //结束时间

                    obj.setKey(json.optString("key")); //密钥

                    obj.setAmount(json.optString("amount"));

                    obj.setSurplus(json.optString("surplus"));

                    giftList.add(obj);
                }
            }

            // Free gifts are parsed for every page state and appended after any recharge entries,
            // so the list order is always recharge then free.
            array = data != null ? data.optJSONArray("free_gift") : new JSONArray();
            length = array != null ? array.length() : 0;

            for (int i = 0; i < length; i++) {

                JSONObject json = array.optJSONObject(i);

                GiftList obj = new GiftList(false);

                obj.setName(json.optString("name")); //礼包名称

                obj.setGame_id(json.optInt("game_id")); //游戏ID

                obj.setGame_name(json.optString("game_name")); //游戏名称

                obj.setGame_icon(json.optString("icon")); //图标

                obj.setNum(json.optInt("num"));

                obj.setId(json.optInt("id")); //礼包ID

                obj.setGift_status(json.optInt("gift_status")); //礼包状态

                obj.setInstructions(json.optString("Instructions")); //礼包说明

                obj.setContent(json.optString("content")); //礼包内容

                obj.setStarttime(json.optString("starttime")); //开始时间

                obj.setEndtime(json.optString("endtime")); //结束时间

                obj.setKey(json.optString("key")); //密钥

                obj.setAmount(json.optString("amount"));

                obj.setSurplus(json.optString("surplus"));

                giftList.add(obj);
            }

            // When data is an object but both arrays are missing or empty, the body still carries
            // a list payload, just an empty one.
            body = ResultBody.create(giftList, code, msg, time);

        }

        return body;
    }

    public boolean isRecharge() {
        return isRecharge;
    }

    public void setRecharge(boolean recharge) {
        isRecharge = recharge;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGame_id() {
        return game_id;
    }

    public void setGame_id(int game_id) {
        this.game_id = game_id;
    }

    public String getGame_name() {
        return game_name;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public String getGame_icon() {
        return game_icon;
    }

    public void setGame_icon(String game_icon) {
        this.game_icon = game_icon;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * status is carried by the Parcel and shown in toString, but neither format method assigns it.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getInstructions() {
        return Instructions;
    }

    public void setInstructions(String instructions) {
        Instructions = instructions;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public int getGift_status() {
        return gift_status;
    }

    public void setGift_status(int gift_status) {
        this.gift_status = gift_status;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getSurplus() {
        return surplus;
    }

    public void setSurplus(String surplus) {
        this.surplus = surplus;
    }

    @Override
    public String toString() {
        // Renders every field as JSON-like text, with strings inside quotes and numbers and the
        // flag bare, so a null string prints as null inside quotes.
        return "{" +
                "\"name\":\"" + name + "\", " +
                "\"game_id\":" + game_id + ", " +
                "\"game_name\":\"" + game_name + "\", " +
                "\"game_icon\":\"" + game_icon + "\", " +
                "\"num\":" + num + ", " +
                "\"id\":" + id + ", " +
                "\"status\":" + status + ", " +
                "\"Instructions\":\"" + Instructions + "\", " +
                "\"content\":\"" + content + "\", " +
                "\"starttime\":\"" + starttime + "\", " +
                "\"endtime\":\"" + endtime + "\", " +
                "\"gift_status\":" + gift_status + ", " +
                "\"key\":\"" + key + "\", " +
                "\"amount\":\"" + amount + "\", " +
                "\"surplus\":\"" + surplus + "\", " +
                "\"isRecharge\":" + isRecharge +
                '}';
    }

    /**
     * Android uses this creator to rebuild GiftList objects and arrays from a Parcel, and it
     * delegates to the protected Parcel constructor.
     */
    public static final Creator<GiftList> CREATOR = new Creator<GiftList>() {
        public GiftList createFromParcel(Parcel source) {
            return new GiftList(source);
        }

        public GiftList[] newArray(int size) {
            return new GiftList[size];
        }
    };

    /**
     * Returns 0 because no field is a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them, with the flag as 1 or 0 in one
     * byte; a field added here must be read at the same position there.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(game_id);
        dest.writeString(game_name);
        dest.writeString(game_icon);
        dest.writeInt(num);
        dest.writeInt(id);
        dest.writeInt(status);
        dest.writeString(Instructions);
        dest.writeString(content);
        dest.writeString(starttime);
        dest.writeString(endtime);
        dest.writeInt(gift_status);
        dest.writeString(key);
        dest.writeString(amount);
        dest.writeString(surplus);
        dest.writeByte((byte) (isRecharge ? 1 : 0));
    }

}
