/*
 * Parses a JSON response whose data holds a list of money records into a ResultBody carrying a
 * List of WalletRecord. format takes code, msg and time from the top level. It then walks
 * data.list and copies ten fields per entry into a fresh WalletRecord, keeping array order. Field
 * names mirror the JSON keys one for one. Unlike the account login parser, the code value is not
 * checked: any response with a data object yields a list. The getters return the stored values
 * unchanged, so strings may be "" but not substituted.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletRecord {
    private int id;
    private String amount;
    private int user_id;
    private String type;
    private String transaction_money_records_type;
    private int transaction_money_records_id;
    private String createtime;
    private String title;
    private String type_cate;
    private String type_name;

    /**
     * Throws JSONException only when json is not a JSON object. Missing top-level keys give code
     * 0, msg "" and time 0.
     */
    public static ResultBody<List<WalletRecord>> format(String json) throws JSONException{
        JSONObject jsonObject = new JSONObject(json);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        JSONArray jsonArray = null;
        ResultBody resultBody;
        // A missing data key, a null data or a non-object data all skip to the payload-less else
        // branch.
        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataObj = jsonObject.optJSONObject("data");
            // dataObj is non-null here, so jsonArray is null only when list is missing or not an
            // array. The loop bound then treats null as length 0, so data {} yields an empty list
            // rather than an error.
            jsonArray = dataObj != null ? dataObj.optJSONArray("list") : new JSONArray();
            List<WalletRecord> walletRecordList = new ArrayList<>();
            for (int i = 0; i < (jsonArray != null ? jsonArray.length() : 0); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                WalletRecord walletRecord = new WalletRecord();
                // Missing item keys default through optInt and optString. For example, an item
                // {"id":5} gives id 5, amount "" and user_id 0.
                walletRecord.setId(obj.optInt("id"));
                // amount stays as the string sent by the server; no numeric parsing takes place.
                walletRecord.setAmount(obj.optString("amount"));
                walletRecord.setUser_id(obj.optInt("user_id"));
                walletRecord.setType(obj.optString("type"));
                walletRecord.setTransaction_money_records_type(obj.optString("transaction_money_records_type"));
                walletRecord.setTransaction_money_records_id(obj.optInt("transaction_money_records_id"));
                walletRecord.setCreatetime(obj.optString("createtime"));
                walletRecord.setTitle(obj.optString("title"));
                walletRecord.setType_cate(obj.optString("type_cate"));
                walletRecord.setType_name(obj.optString("type_name"));
                walletRecordList.add(walletRecord);
            }
            // The list carries one record per array element, in array order, and may be empty.
            resultBody = ResultBody.create(walletRecordList, code, msg, time);
        } else {
            // A body with no payload is built whatever the code was.
            resultBody = ResultBody.create(code, msg, time);
        }
        return resultBody;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTransaction_money_records_type() {
        return transaction_money_records_type;
    }

    public void setTransaction_money_records_type(String transaction_money_records_type) {
        this.transaction_money_records_type = transaction_money_records_type;
    }

    public int getTransaction_money_records_id() {
        return transaction_money_records_id;
    }

    public void setTransaction_money_records_id(int transaction_money_records_id) {
        this.transaction_money_records_id = transaction_money_records_id;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType_cate() {
        return type_cate;
    }

    public void setType_cate(String type_cate) {
        this.type_cate = type_cate;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }
}
