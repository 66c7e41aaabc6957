package com.cylanex.sdk.core.util;

import android.text.TextUtils;
import android.util.Log;

import com.cylanex.sdk.open.YCSDKApi;

import java.util.Locale;

/**
 * <p>日志工具类</p>
 */
public class LogHelper {

    /**
     * This prefix starts every tag, ahead of class, method and line.
     */
    public static final String TAG = "SampleSDK-v2.2.0"; ///< 自定义标记的 log 前缀

    /**
     * 隐藏构造器
     */
    private LogHelper() {
    }

    /**
     * 获取默认的 TAG 的值
     * <br>
     * 自定义标记的 log 前缀: TAG + 类名称 + 方法名称 + 行号
     * <br>
     * e.g.: SampleSDK-v2.2.0:MainActivity.onCreate(Line:42)
     */
    public static String generateTag() {
        // Index 2 skips generateTag itself (0) and the LogHelper method that called it (1),
        // landing on the real caller. It must be called directly from a logging method, or the
        // wrong frame is reported.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String tag = "%s.%s(Line:%d)";
        String callerClazzName = caller.getClassName();
        // Only the package is stripped, so nested classes keep their "$Inner" suffix.
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        // getLineNumber is negative when line information is missing from the stack frame.
        tag = String.format(Locale.getDefault(), tag, callerClazzName, caller.getMethodName(), caller.getLineNumber());
        if (!TextUtils.isEmpty(TAG)) {
            tag = TAG + ":" + tag;
        }
        return tag;
    }

    /**
     * 向控制台输出一条详细信息 (1)
     * <br>
     * Priority constant for the println method; use Log.d.
     *
     * @param content 要记录的文本
     */
    public static void d(String content) {
        // Messages appear only when YCSDKApi.isDebug() is true. Null or empty content is dropped
        // before the tag is built, so no stack walk happens.
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.d(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content);
    }

    /**
     * 向控制台输出一条详细信息 (2)
     * <br>
     * Priority constant for the println method; use Log.d.
     *
     * @param content 要记录的文本
     * @param tr      要记录的例外
     */
    public static void d(String content, Throwable tr) {
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.d(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content, tr);
    }

    /**
     * 向控制台输出一条错误 (1)
     * <br>
     * Priority constant for the println method; use Log.e.
     *
     * @param content 要记录的文本
     */
    public static void e(String content) {
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.e(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content);
    }

    /**
     * 向控制台输出一条错误 (2)
     * <br>
     * Priority constant for the println method; use Log.e.
     *
     * @param content 要记录的文本
     * @param tr      要记录的例外
     */
    public static void e(String content, Throwable tr) {
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.e(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content, tr);
    }

    /**
     * 向控制台输出一条详细信息 (1)
     * <br>
     * Priority constant for the println method; use Log.i.
     *
     * @param content 要记录的文本
     */
    public static void i(String content) {
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.i(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content);
    }

    /**
     * 向控制台输出一条详细信息 (2)
     * <br>
     * Priority constant for the println method; use Log.i.
     *
     * @param content 要记录的文本
     * @param tr      要记录的例外
     */
    public static void i(String content, Throwable tr) {
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.i(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content, tr);
    }

    /**
     * 向控制台输出一条详细信息 (1)
     * <br>
     * Priority constant for the println method; use Log.v.
     *
     * @param content 要记录的文本
     */
    public static void v(String content) {
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.v(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content);
    }

    /**
     * 向控制台输出一条详细信息 (2)
     * <br>
     * Priority constant for the println method; use Log.v.
     *
     * @param content 要记录的文本
     * @param tr      要记录的例外
     */
    public static void v(String content, Throwable tr) {
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.v(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content, tr);
    }

    /**
     * 向控制台输出一条警告 (1)
     * <br>
     * Priority constant for the println method; use Log.w.
     *
     * @param content 要记录的文本
     */
    public static void w(String content) {
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.w(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content);
    }

    /**
     * 向控制台输出一条警告 (2)
     * <br>
     * Priority constant for the println method; use Log.w.
     *
     * @param content 要记录的文本
     * @param tr      要记录的例外
     */
    public static void w(String content, Throwable tr) {
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.w(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content, tr);
    }

    /**
     * 向控制台输出一条警告 (3)
     * <br>
     * Priority constant for the println method; use Log.w.
     *
     * @param tr 要记录的例外
     */
    public static void w(Throwable tr) {
        // The throwable-only form skips the content check; only the debug gate applies.
        if (YCSDKApi.isDebug())
            Log.w(generateTag(), tr);
    }

    /**
     * 向控制台输出一条详细信息 (1)
     * <br>
     * Priority constant for the println method.
     *
     * @param content 要记录的文本
     */
    public static void wtf(String content) {
        // Log.wtf may end the process, depending on system configuration.
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.wtf(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content);
    }

    /**
     * 向控制台输出一条详细信息 (2)
     * <br>
     * Priority constant for the println method.
     *
     * @param content 要记录的文本
     * @param tr      要记录的例外
     */
    public static void wtf(String content, Throwable tr) {
        if (YCSDKApi.isDebug() && !TextUtils.isEmpty(content))
            Log.wtf(generateTag(), !TextHelper.isNotEmpty(content) ? "" : content, tr);
    }

    /**
     * 向控制台输出一条详细信息 (3)
     * <br>
     * Priority constant for the println method.
     *
     * @param tr 要记录的例外
     */
    public static void wtf(Throwable tr) {
        // The stack trace is logged as the message, with no text of its own.
        if (YCSDKApi.isDebug())
            Log.wtf(generateTag(), tr);
    }

}
