/*
 * Parses the account-trade list response into GameTradeList items, one per element of data.list.
 * Field names follow the JSON keys one to one, and format is the only code that fills them. The
 * getters expose them read-only.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.ui.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号交易列表
 */
public class GameTradeList {

    private int id;
    private String ordernumber;
    private String icon;
    private String game_name;
    private String game_server;
    private String features;
    /**
     * payamount and price are kept as raw strings, and nothing here converts them to numbers.
     */
    private String payamount;
    private String price;
    private String title;

    /**
     * data.list[].{id, ordernumber, icon, game_name, game_server, features, payamount, price, title}
     */
    public static ResultBody<List<GameTradeList>> format(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        long time = jsonObject.optLong("time");
        JSONObject data = jsonObject.optJSONObject("data");
        // Without data or data.list, array stays null, the loop is skipped and an empty list is
        // returned with the envelope's code, msg and time.
        JSONArray array = data != null ? data.optJSONArray("list") : null;
        List<GameTradeList> list = new ArrayList<>();
        for (int i = 0, count = (array != null ? array.length() : 0); i < count; i++) {
            JSONObject element = array.optJSONObject(i);
            GameTradeList item = new GameTradeList();
            // A missing or non-numeric id becomes 0 through optInt, and the other fields become
            // empty strings through optString.
            item.id = element.optInt("id");
            item.ordernumber = element.optString("ordernumber");
            item.icon = element.optString("icon");
            item.game_name = element.optString("game_name");
            item.game_server = element.optString("game_server");
            item.features = element.optString("features");
            item.payamount = element.optString("payamount");
            item.price = element.optString("price");
            item.title = element.optString("title");
            list.add(item);
        }
        // The list keeps the server's element order, and the caller gets it paired with the
        // response code, msg and time.
        return ResultBody.create(list, code, msg, time);
    }

    public int getId() {
        return id;
    }

    public String getOrdernumber() {
        return ordernumber;
    }

    public String getIcon() {
        return icon;
    }

    public String getGame_name() {
        return game_name;
    }

    public String getGame_server() {
        return game_server;
    }

    public String getFeatures() {
        return features;
    }

    public String getPayamount() {
        return payamount;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
