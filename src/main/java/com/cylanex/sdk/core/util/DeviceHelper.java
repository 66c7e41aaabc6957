/*
 * Static helpers that read device facts: a manufacturer check, package presence through
 * PackageManager, the wlan0 hardware address, a JSON summary of build and screen values, and an
 * intent to this app's system details page. The lookups turn expected failures into false, an
 * empty string or a partial JSON object.
 */
package com.cylanex.sdk.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备信息
 */
public class DeviceHelper {

    public static boolean isXiaomi() {
        // Case-insensitive comparison against Build.MANUFACTURER, with the constant first so a
        // null field gives false.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * 应用是否已安装
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flag 0 requests no extra details; only whether the lookup throws
            // NameNotFoundException matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * wlan0 的 MAC 地址, 取不到时为 ""
     */
    public static String getMacAddress(Context context) {
        try {
            // Walks all interfaces, but only one named wlan0 that has a hardware address yields a
            // result; the first such match is returned.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName()) || address == null) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : address) {
                    // The separator goes before every byte but the first, and %02X prints negative
                    // bytes as two unsigned digits. For example, bytes {0x0A, (byte) 0xFF} give
                    // "0A:FF".
                    builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            // A failing enumeration ends the search and falls through to the empty result.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 设备描述 (JSON): 品牌、型号、系统版本、屏幕尺寸
     */
    public static String getDeviceBody(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject body = new JSONObject();
        try {
            body.put("brand", Build.BRAND);
            body.put("manufacturer", Build.MANUFACTURER);
            body.put("model", Build.MODEL);
            body.put("os_version", Build.VERSION.RELEASE);
            body.put("sdk_int", Build.VERSION.SDK_INT);
            // Pixel width by height, such as "1080x2340".
            body.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        } catch (JSONException e) {
            // A failed put keeps the fields added before it, so the returned JSON may be partial.
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * 打开本应用的系统设置页
     */
    public static void startCurrentApplicationSettingActivity(Context context) {
        // The "package:" URI names this app, so the settings screen opens on its details page.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }
}
