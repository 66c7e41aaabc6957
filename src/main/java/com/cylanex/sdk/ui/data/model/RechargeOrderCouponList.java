/*
 * Parses a coupon list response into a Pair of the server's total count and the parsed coupons,
 * wrapped in a ResultBody with code, msg and time. Each coupon can also pass between Android
 * components as a Parcelable. format marks only the first parsed coupon as selected, and
 * setSelected changes the flag afterwards. The Parcel constructor and writeToParcel share one
 * field order, with the selection flag stored as a single byte.
 */
package com.cylanex.sdk.ui.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值订单优惠券数据
 */
public class RechargeOrderCouponList implements Parcelable {
    /**
     * Filled from the "id" key, while couponId comes from the separate "coupon_id" key; the two
     * are independent values.
     */
    private int id;
    private int couponId;//优惠券id
    private String amount;//优惠券金额
    private String startFee;//使用门槛
    private String startTime;//开始使用时间
    private String endTime;//失效时间
    private String reasons;//领取途径
    private String range;//适用范围
    private String expire;//有效时长
    private String money;
    private String name;
    private String desc;
    /**
     * Not read from the server. format sets it only for the first coupon, and the flag survives
     * parceling.
     */
    private boolean isSelected;

    /**
     * Mirrors writeToParcel field for field. The flag comes back as true for any nonzero byte.
     */
    protected RechargeOrderCouponList(Parcel in) {
        id = in.readInt();
        couponId = in.readInt();
        amount = in.readString();
        startFee = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        reasons = in.readString();
        range = in.readString();
        expire = in.readString();
        money = in.readString();
        name = in.readString();
        desc = in.readString();
        isSelected = in.readByte() != 0;
    }

    public RechargeOrderCouponList() {
    }

    /**
     * Only the JSONObject constructor can throw. For example, {"data":{"total":7,"list":[a,b]}}
     * gives Pair(7, [a selected, b not selected]). Total is taken from the server, not from the
     * list size, so the two can differ.
     */
    public static ResultBody<Pair<Integer, List<RechargeOrderCouponList>>> format(final String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        ResultBody<Pair<Integer, List<RechargeOrderCouponList>>> body;
        // A missing, null or non-object "data" produces a status-only body with no Pair.
        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataJson = jsonObject.optJSONObject("data");
            int total;
            if (dataJson != null) {
                total = dataJson.optInt("total");
            } else {
                total = 0;
            }
            List<RechargeOrderCouponList> couponList = new ArrayList<>();
            JSONArray couponArray;
            if (dataJson != null) {
                couponArray = dataJson.optJSONArray("list");
            } else {
                couponArray = new JSONArray();
            }
            // A missing or non-array "list" gives an empty list. A non-object slot still adds a
            // coupon with 0 ids and empty strings, and it still counts for the index check below.
            for (int i = 0, len = couponArray != null ? couponArray.length() : 0; i < len; i++) {
                JSONObject couponObj = couponArray.optJSONObject(i);
                RechargeOrderCouponList coupon = new RechargeOrderCouponList();
                coupon.setId(couponObj != null ? couponObj.optInt("id") : 0);
                coupon.setCouponId(couponObj != null ? couponObj.optInt("coupon_id") : 0);
                coupon.setAmount(couponObj != null ? couponObj.optString("amount") : "");
                coupon.setStartFee(couponObj != null ? couponObj.optString("startfee") : "");
                coupon.setStartTime(couponObj != null ? couponObj.optString("starttime") : "");
                coupon.setEndTime(couponObj != null ? couponObj.optString("endtime") : "");
                coupon.setReasons(couponObj != null ? couponObj.optString("reasons") : "");
                coupon.setRange(couponObj != null ? couponObj.optString("range") : "");
                coupon.setExpire(couponObj != null ? couponObj.optString("expire") : "");
                coupon.setMoney(couponObj != null ? couponObj.optString("money") : "");
                coupon.setName(couponObj != null ? couponObj.optString("name") : "");
                coupon.setDesc(couponObj != null ? couponObj.optString("desc") : "");
                // Only index 0 starts selected, even when that first slot was not an object and
                // produced a blank coupon.
                coupon.setSelected(i == 0);
                couponList.add(coupon);
            }
            // total is boxed to Integer for the Pair. An empty coupon list still comes with the
            // server's total.
            body = ResultBody.create(Pair.create(total, couponList), code, msg, time);
        } else {
            body = ResultBody.create(code, msg, time);
        }
        return body;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCouponId() {
        return couponId;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStartFee() {
        return startFee;
    }

    public void setStartFee(String startFee) {
        this.startFee = startFee;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getReasons() {
        return reasons;
    }

    public void setReasons(String reasons) {
        this.reasons = reasons;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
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
        dest.writeInt(id);
        dest.writeInt(couponId);
        dest.writeString(amount);
        dest.writeString(startFee);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(reasons);
        dest.writeString(range);
        dest.writeString(expire);
        dest.writeString(money);
        dest.writeString(name);
        dest.writeString(desc);
        // The flag is written as 1 or 0, because the Parcel constructor reads it back with
        // readByte.
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    /**
     * The platform finds this static field by the exact name CREATOR to rebuild coupons from a
     * Parcel, through the protected constructor.
     */
    public static final Parcelable.Creator<RechargeOrderCouponList> CREATOR = new Parcelable.Creator<RechargeOrderCouponList>() {
        @Override
        public RechargeOrderCouponList createFromParcel(Parcel in) {
            return new RechargeOrderCouponList(in);
        }

        @Override
        public RechargeOrderCouponList[] newArray(int size) {
            return new RechargeOrderCouponList[size];
        }
    };
}
