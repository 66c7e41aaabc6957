/*
 * Parses the rebate-application record list into RebateOrderList items, one per element of
 * data.list. format fills all eight fields. After that, only isRead can change, through its
 * setter.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返利申请记录
 */
public class RebateOrderList {

    private int id;
    private String btOrderNumber;
    private String gameName;
    private String icon;
    private String createTime;
    private int status;//0 审核中 1 已审核 2 已驳回 3 已发放
    /**
     * The only field with a setter, so a caller can change the read flag locally after parsing.
     */
    private int isRead;
    private String adminRemarks;

    /**
     * data.list[].{id, bt_ordernumber, game_name, icon, createtime, status, is_read, admin_remarks}
     */
    public static ResultBody<List<RebateOrderList>> format(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        JSONObject data = jsonObject.optJSONObject("data");
        // A missing data or data.list gives a null array, so format returns an empty list.
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<RebateOrderList> list = new ArrayList<>();
        for (int i = 0, count = (array != null ? array.length() : 0); i < count; i++) {
            JSONObject element = array.optJSONObject(i);
            RebateOrderList item = new RebateOrderList();
            item.id = element.optInt("id");
            // The JSON key bt_ordernumber maps to btOrderNumber, and a missing key gives an empty
            // string.
            item.btOrderNumber = element.optString("bt_ordernumber");
            item.gameName = element.optString("game_name");
            item.icon = element.optString("icon");
            item.createTime = element.optString("createtime");
            // A missing status becomes 0 through optInt.
            item.status = element.optInt("status");
            item.isRead = element.optInt("is_read");
            item.adminRemarks = element.optString("admin_remarks");
            list.add(item);
        }
        // The list keeps the server's element order.
        return ResultBody.create(list, code, msg, time);
    }

    public int getId() {
        return id;
    }

    public String getBtOrderNumber() {
        return btOrderNumber;
    }

    public String getGameName() {
        return gameName;
    }

    public String getIcon() {
        return icon;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getStatus() {
        return status;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getAdminRemarks() {
        return adminRemarks;
    }
}
