/*
 * Pairs a payment method name with the server's result string for it, and parses the order payment
 * response into a list of those pairs. Only entries whose name matches the Alipay or WeChat method
 * constants in PayDispatcher survive parsing, and hasAliPay and hasWeChatPay test the same
 * constants later. Instances are Parcelable, with name then result as the field order.
 */
package com.cylanex.sdk.ui.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.pay.PayDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPayUrl implements Parcelable {

    public static OrderPayUrl create(String name, String result) {
        return new OrderPayUrl(name, result);
    }

    /**
     * Unlike the other parsers here, data must be a JSON array, and no time is passed to
     * ResultBody. Example: a data array holding an entry named after the Alipay constant, a
     * non-object element and an entry with an unrecognised name yields one entry, because the
     * non-object element is skipped and the unknown name is dropped.
     */
    public static ResultBody<List<OrderPayUrl>> format(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        ResultBody body;
        if (!(jsonObject.has("data")
                && jsonObject.optJSONArray("data") != null)) {
            body = ResultBody.create(code, msg);
        } else {
            List<OrderPayUrl> payUrls = new ArrayList<>();
            JSONArray array = jsonObject.optJSONArray("data");
            int length = array != null ? array.length() : 0;
            for (int i = 0; i < length; i++) {
                JSONObject json = array.optJSONObject(i);

                if (json == null) {
                    continue;
                }

                // Missing keys default to empty strings, so key is never null, and an entry
                // without a name simply fails both matches.
                String key = json.optString("name", "");
                String value = json.optString("result", "");

                // only Alipay and WeChat payments are supported
                if (key.equalsIgnoreCase(PayDispatcher.PAYMENT_METHOD_ALIPAY)
                        || key.equalsIgnoreCase(PayDispatcher.PAYMENT_METHOD_WECHAT)) {
                    // The name is stored in the server's original letter case; matching here and
                    // in hasAliPay is case-insensitive.
                    payUrls.add(create(key, value));
                }

            }
            body = ResultBody.create(payUrls, code, msg);
        }
        return body;
    }

    /**
     * Compares through getName, which substitutes an empty string for any name that
     * TextHelper.isNotEmpty rejects.
     */
    public boolean hasAliPay() {
        return getName().equalsIgnoreCase(PayDispatcher.PAYMENT_METHOD_ALIPAY);
    }

    public boolean hasWeChatPay() {
        return getName().equalsIgnoreCase(PayDispatcher.PAYMENT_METHOD_WECHAT);
    }


    public OrderPayUrl(String name, String result) {
        this.name = name;
        this.result = result;
    }

    private String name;
    private String result;

    /**
     * Returns name only when TextHelper.isNotEmpty accepts it, otherwise an empty string.
     */
    public String getName() {
        return TextHelper.isNotEmpty(name) ? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(result);
    }

    protected OrderPayUrl(Parcel in) {
        name = in.readString();
        result = in.readString();
    }

    public static final Creator<OrderPayUrl> CREATOR = new Creator<OrderPayUrl>() {
        public OrderPayUrl createFromParcel(Parcel source) {
            return new OrderPayUrl(source);
        }

        public OrderPayUrl[] newArray(int size) {
            return new OrderPayUrl[size];
        }
    };

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
