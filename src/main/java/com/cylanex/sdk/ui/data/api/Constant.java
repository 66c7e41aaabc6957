/*
 * Builds page addresses for the platform app and opens them. getAppAuthUrl returns a format
 * template whose base is the address fetched by ClientRequest, or host + /app until that arrives.
 * startCylaNexApp first targets the app's package and then falls back to any app that handles the
 * URL.
 */
package com.cylanex.sdk.ui.data.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cylanex.sdk.core.provider.ApplicationWrapper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.ui.data.db.OptionManager;

/**
 * 平台APP（com.youcsy.gameapp）的跳转地址
 */
public class Constant {
    private static final String APP_PACKAGE = "com.youcsy.gameapp";

    private static volatile String appUrl; // 由 ClientRequest.getCylaNexAppUrl() 获取

    static void setAppUrl(String url) {
        appUrl = url;
    }

    /**
     * APP页面地址模板，%s 为页面名（authorization、homepage...），带上游戏包名和游戏ID
     */
    public static String getAppAuthUrl() {
        // Example: with no fetched address the result is host/app/%s?user_package_name=<this
        // package>&game_id=<id>, and callers fill %s with String.format.
        String base = TextHelper.isNotEmpty(appUrl) ? appUrl : HostConstants.host + "/app";
        return base + "/%s?user_package_name=" + ApplicationWrapper.context().getPackageName()
                + "&game_id=" + OptionManager.with().getGameId();
    }

    /**
     * 在平台APP中打开页面，未安装APP时交给浏览器打开
     */
    public static void startCylaNexApp(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Restricting the package makes startActivity throw ActivityNotFoundException when the app
        // is absent, which leads to the fallback below.
        intent.setPackage(APP_PACKAGE);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            LogHelper.d("没有找到对应app，使用浏览器打开：" + url);
            // Clearing the package lets any browser handle the URL; if none can, a toast asks the
            // user to install the app.
            intent.setPackage(null);
            try {
                activity.startActivity(intent);
            } catch (Exception ex) {
                ToastHelper.show("请先安装APP");
            }
        }
    }
}
