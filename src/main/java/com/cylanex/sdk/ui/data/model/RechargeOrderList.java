/*
 * Parses the recharge-order list response into RechargeOrderList items, one per element of
 * data.list. Each item keeps the order number, time, goods name, status and amount. Only the
 * getters are public.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值订单列表
 */
public class RechargeOrderList {

    private String orderNumber;
    private String createTime;
    private String orderGoodsName;
    private int status;//0 待支付 1 支付完成 2 未支付 4 已关闭
    private String orderAmount;

    /**
     * data.list[].{ordernumber, createtime, goods_name, status, orderamount}
     */
    public static ResultBody<List<RechargeOrderList>> format(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        JSONObject data = jsonObject.optJSONObject("data");
        // No data or data.list gives a null array, and therefore an empty list.
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<RechargeOrderList> list = new ArrayList<>();
        for (int i = 0, count = (array != null ? array.length() : 0); i < count; i++) {
            JSONObject element = array.optJSONObject(i);
            RechargeOrderList item = new RechargeOrderList();
            item.orderNumber = element.optString("ordernumber");
            item.createTime = element.optString("createtime");
            // The JSON key is goods_name, but it is stored as orderGoodsName.
            item.orderGoodsName = element.optString("goods_name");
            // A missing status reads as 0.
            item.status = element.optInt("status");
            // Amount is kept as the server's string, not parsed.
            item.orderAmount = element.optString("orderamount");
            list.add(item);
        }
        return ResultBody.create(list, code, msg, time);
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getOrderGoodsName() {
        return orderGoodsName;
    }

    public int getStatus() {
        return status;
    }

    public String getOrderAmount() {
        return orderAmount;
    }
}
