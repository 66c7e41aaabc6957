/*
 * Checked exception holding an HTTP status code and the raw response body. The body is never null:
 * a missing one is stored as an empty string.
 */
package com.cylanex.sdk.core.ex;

/**
 * 网络请求异常：HTTP状态码、服务端返回的原始内容
 */
public class HttpException extends Exception {

    private final int code;
    private final String result;

    public HttpException(int code, String detailMessage) {
        this(code, detailMessage, "");
    }

    public HttpException(int code, String detailMessage, String result) {
        super(detailMessage);
        this.code = code;
        this.result = result != null ? result : "";
    }

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }
}
