/*
 * Holds one response's status code, message, timestamp and typed payload, none of which can change
 * once built. The create overloads all lead to the four-argument form, which supplies a null
 * payload and a time of 0 when those are omitted. format parses a JSON response string into a
 * String-typed instance.
 */
package com.cylanex.sdk.ui.data.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultBody<T> {
    public static final int SUCCESS                 = 200;
    public static final int UNKNOWN                 = -1;
    public static final int CACHE_ACCOUNT_FAILURE   = -2;
    public static final int TOKEN_EXCEED            = 1001;
    public static final int NOT_OPEN_SERVICE        = 2;
    public static final int RECHARGE_ACTIVITY_FINISH= 408;

    private final int  code;
    private final String msg;
    private final long time;
    private final T    data;



    public ResultBody(T data, int code, String msg, long time) {
        this.code       = code;
        this.msg        = msg;
        this.time       = time;
        this.data       = data;
    }

    /**
     * Goes through the three-argument overload to the full one, so the result has null data and
     * time 0.
     */
    public static <T> ResultBody<T> create(int code, String msg) {
        return create(code, msg, 0);
    }

    public static <T> ResultBody<T> create(int code, String msg, long time) {
        return create(null, code, msg, time);
    }

    public static <T> ResultBody<T> create(T data, int code, String msg) {
        return create(data, code, msg, 0);
    }

    public static <T> ResultBody<T> create(T data, int code, String msg, long time) {
        return new ResultBody<>(data, code, msg, time);
    }

    /**
     * Malformed JSON throws JSONException from the JSONObject constructor, but missing keys do not
     * throw. A missing code yields 0, a missing msg or data yields an empty string, and a nested
     * data object arrives as its JSON text. The time is always 0 here because the three-argument
     * create is used.
     */
    public static ResultBody<String> format(String response) throws JSONException{
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        String data = jsonObject.optString("data","");
        return ResultBody.create(data,  code, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public long getTime() {
        return time;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ResultBody{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", time=" + time +
                ", data=" + data +
                '}';
    }
}
