package com.cylanex.sdk.ui.notice;

import android.app.Activity;

/**
 * Fetches the current game notice and shows it as a dialog over an activity.
 */
public interface INoticeApiProvider {

    /**
     * 获取游戏公告数据
     *
     * @param activity 操作界面
     */
    void getNoticeContent(Activity activity);

    /**
     * 展示游戏公告
     *
     * @param activity 当前操作界面
     * @param title    公告标题
     * @param content  公告内容
     * @param link     公告跳转链接
     */
    void showNoticeDialog(Activity activity, String title, String content, String link);
}
