/*
 * Parses a JSON summary of welfare counters into a single WelfareCount wrapped in a ResultBody.
 * format reads code, msg and time, then copies integer totals out of data under keys that differ
 * from the field names. For example, coupon_total becomes discountTotalCount and trading_total
 * becomes tradeTotalCount. It derives the boolean activityBadge from act_bt_read. As with the
 * other list parsers, code does not decide whether data is read. The fields are public and also
 * exposed through getters and setters, which read and write the same values.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareCount{
    public int discountTotalCount;
    public int discountReceivedCount;
    public int giftTotalCount;
    public int giftReceivedCount;
    public int activityTotalCount;
    public boolean activityBadge;
    public int tradeTotalCount;

    /**
     * Throws JSONException only when json is not a JSON object. A data object missing some keys
     * still parses, with those counts at 0.
     */
    public static ResultBody<WelfareCount> format(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        ResultBody resultBody;
        // A data value that is null or not an object skips to the payload-less else branch.
        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataObj = jsonObject.optJSONObject("data");
            WelfareCount welfareCount = new WelfareCount();
            // dataObj is non-null inside this branch, so each count comes from optInt and is 0
            // when its key is missing or not numeric.
            welfareCount.setDiscountTotalCount(dataObj != null ? dataObj.optInt("coupon_total") : 0);
            welfareCount.setDiscountReceivedCount(dataObj != null ? dataObj.optInt("coupon_already_total") : 0);
            welfareCount.setGiftTotalCount(dataObj != null ? dataObj.optInt("gift_total") : 0);
            welfareCount.setGiftReceivedCount(dataObj != null ? dataObj.optInt("gift_already_total") : 0);
            // The count is read from the key ctivity_total exactly as spelled. A response without
            // that key leaves activityTotalCount at 0.
            welfareCount.setActivityTotalCount(dataObj != null ? dataObj.optInt("ctivity_total") : 0);
            // badge is shown unless act_bt_read is 1
            welfareCount.setActivityBadge((dataObj != null ? dataObj.optInt("act_bt_read") : 0) == 1 ? false : true);
            welfareCount.setTradeTotalCount(dataObj != null ? dataObj.optInt("trading_total") : 0);
            resultBody = ResultBody.create(welfareCount, code, msg, time);
        } else {
            // Without a data object, the body carries only code, msg and time.
            resultBody = ResultBody.create(code, msg, time);
        }
        return resultBody;
    }

    public int getDiscountTotalCount() {
        return discountTotalCount;
    }

    public void setDiscountTotalCount(int discountTotalCount) {
        this.discountTotalCount = discountTotalCount;
    }

    public int getDiscountReceivedCount() {
        return discountReceivedCount;
    }

    public void setDiscountReceivedCount(int discountReceivedCount) {
        this.discountReceivedCount = discountReceivedCount;
    }

    public int getGiftTotalCount() {
        return giftTotalCount;
    }

    public void setGiftTotalCount(int giftTotalCount) {
        this.giftTotalCount = giftTotalCount;
    }

    public int getGiftReceivedCount() {
        return giftReceivedCount;
    }

    public void setGiftReceivedCount(int giftReceivedCount) {
        this.giftReceivedCount = giftReceivedCount;
    }

    public int getActivityTotalCount() {
        return activityTotalCount;
    }

    public void setActivityTotalCount(int activityTotalCount) {
        this.activityTotalCount = activityTotalCount;
    }

    public boolean isActivityBadge() {
        return activityBadge;
    }

    public void setActivityBadge(boolean activityBadge) {
        this.activityBadge = activityBadge;
    }

    public int getTradeTotalCount() {
        return tradeTotalCount;
    }

    public void setTradeTotalCount(int tradeTotalCount) {
        this.tradeTotalCount = tradeTotalCount;
    }
}
