/*
 * Turns a JSON response string for one recharge order into a ResultBody wrapping a
 * RechargeOrderDetail, with the order's goods and payment records held in the nested OrderGoods
 * and OrderPayLogs types. The static format method reads the code, msg and time envelope first,
 * then fills the order through its setters from the "orderInfo" object inside "data". The envelope
 * values go to ResultBody whether or not an order was built, so callers still get the status when
 * no data came back.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeOrderDetail {

    private String ordernumber;
    private String game_name;
    private String orderamount;
    private int status;
    private String createtime;
    private String payamount;
    private String nickname;
    /**
     * Stays null when the response has no order_goods array or an empty one, because format
     * assigns it only when at least one item is present.
     */
    private List<OrderGoods> order_goods;
    /**
     * Stays null under the same rule as order_goods, so readers must check for null before
     * iterating.
     */
    private List<OrderPayLogs> order_pay_logs;

    /**
     * Throws JSONException only when rawData itself is not a JSON object. Every field after that
     * is read with an opt method, so a missing string key becomes an empty string and a missing
     * int key becomes 0. When "data" is absent or not an object, the result carries only code, msg
     * and time.
     */
    public static ResultBody<RechargeOrderDetail> format(String rawData) throws JSONException {
        JSONObject rawJson = new JSONObject(rawData);
        int code = rawJson.optInt("code");
        String msg = rawJson.optString("msg");
        long time = rawJson.optLong("time");
        // optJSONObject returns null both for a missing key and for a value that is not an object,
        // such as an array or a string, so either case falls through to the result without a
        // payload.
        if (rawJson.has("data") && rawJson.optJSONObject("data") != null) {
            JSONObject dataObject = rawJson.optJSONObject("data");
            JSONObject orderInfoObject;
            if (dataObject != null) {
                orderInfoObject = dataObject.optJSONObject("orderInfo");
            } else {
                orderInfoObject = new JSONObject();
            }
            RechargeOrderDetail rechargeOrder = new RechargeOrderDetail();
            rechargeOrder.setOrdernumber(orderInfoObject.optString("ordernumber"));
            rechargeOrder.setGame_name(orderInfoObject.optString("game_name"));
            rechargeOrder.setOrderamount(orderInfoObject.optString("orderamount"));
            rechargeOrder.setStatus(orderInfoObject.optInt("status"));
            rechargeOrder.setCreatetime(orderInfoObject.optString("createtime"));
            rechargeOrder.setPayamount(orderInfoObject.optString("payamount"));
            rechargeOrder.setNickname(orderInfoObject.optString("nickname"));

            // Each element is read with optString, so an item like {"name":"Gems"} yields a bean
            // with name "Gems" and details "".
            JSONArray orderGoodsJsonArray = orderInfoObject.optJSONArray("order_goods");
            if (orderGoodsJsonArray != null && orderGoodsJsonArray.length() > 0) {
                List<OrderGoods> orderGoodsList = new ArrayList<>();
                for (int i = 0; i < orderGoodsJsonArray.length(); i++) {
                    OrderGoods bean = new OrderGoods();
                    bean.setName(orderGoodsJsonArray.optJSONObject(i).optString("name"));
                    bean.setDetails(orderGoodsJsonArray.optJSONObject(i).optString("details"));
                    orderGoodsList.add(bean);
                }
                rechargeOrder.setOrder_goods(orderGoodsList);
            }
            // Payment logs are mapped the same way; a log item without "status" gets 0 because
            // optInt supplies that default.
            JSONArray orderPayLogsJsonArray = orderInfoObject.optJSONArray("order_pay_logs");
            if (orderPayLogsJsonArray != null && orderPayLogsJsonArray.length() > 0) {
                List<OrderPayLogs> orderPayLogsList = new ArrayList<>();
                for (int i = 0; i < orderPayLogsJsonArray.length(); i++) {
                    OrderPayLogs bean = new OrderPayLogs();
                    bean.setPaycodename(orderPayLogsJsonArray.optJSONObject(i).optString("paycodename"));
                    bean.setAmount(orderPayLogsJsonArray.optJSONObject(i).optString("amount"));
                    bean.setPaynumber(orderPayLogsJsonArray.optJSONObject(i).optString("paynumber"));
                    bean.setStatus(orderPayLogsJsonArray.optJSONObject(i).optInt("status"));
                    bean.setCreatetime(orderPayLogsJsonArray.optJSONObject(i).optString("createtime"));
                    orderPayLogsList.add(bean);
                }
                rechargeOrder.setOrder_pay_logs(orderPayLogsList);
            }
            // The order is returned with the same code, msg and time that the failure path uses.
            return ResultBody.create(rechargeOrder, code, msg, time);
        }
        return ResultBody.create(code, msg, time);
    }

    public String getOrdernumber() {
        return ordernumber;
    }

    public void setOrdernumber(String ordernumber) {
        this.ordernumber = ordernumber;
    }

    public String getGame_name() {
        return game_name;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public String getOrderamount() {
        return orderamount;
    }

    public void setOrderamount(String orderamount) {
        this.orderamount = orderamount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getPayamount() {
        return payamount;
    }

    public void setPayamount(String payamount) {
        this.payamount = payamount;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public List<OrderGoods> getOrder_goods() {
        return this.order_goods;
    }

    /**
     * Gives the name of the first goods entry only, or an empty string when the list was never set
     * or is empty; for example, goods named A and B give A.
     */
    public String getOrderGoodsName(){
        return getOrder_goods() != null && getOrder_goods().size() > 0 ? getOrder_goods().get(0).name : "";
    }

    public void setOrder_goods(List<OrderGoods> order_goods) {
        this.order_goods = order_goods;
    }

    public List<OrderPayLogs> getOrder_pay_logs() {
        return order_pay_logs;
    }

    public void setOrder_pay_logs(List<OrderPayLogs> order_pay_logs) {
        this.order_pay_logs = order_pay_logs;
    }

    /**
     * One purchased item of the order, built from one element of order_goods.
     */
    public static class OrderGoods {

        private String name;
        private String details;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }
    }

    /**
     * One payment record of the order, built from one element of order_pay_logs; amount and
     * createtime are kept as the strings the server sent.
     */
    public static class OrderPayLogs {

        private String paycodename;
        private String amount;
        private String paynumber;
        private int status;
        private String createtime;

        public String getPaycodename() {
            return paycodename;
        }

        public void setPaycodename(String paycodename) {
            this.paycodename = paycodename;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getPaynumber() {
            return paynumber;
        }

        public void setPaynumber(String paynumber) {
            this.paynumber = paynumber;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getCreatetime() {
            return createtime;
        }

        public void setCreatetime(String createtime) {
            this.createtime = createtime;
        }
    }
}
