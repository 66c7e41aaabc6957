/*
 * Holds the log tag shared by the channel adapter classes.
 */
package com.quicksdk.apiadapter.youchenshouyou;

/**
 * 渠道适配器的公共日志标记
 */
public class ActivityAdapter {

    public static final String logTag = "channel.youchenshouyou";
}
