/*
 * Singleton HTTP client built on HttpURLConnection. post and upload both go through request, which
 * starts a new thread per call, adds the common game and promotion ids, writes a URL-encoded form
 * or a multipart body, and passes the response text to the callback's prepare on that thread.
 * onSuccess or onError is then posted to the main thread through TaskControllerImpl. The class
 * also checks for updates, fetches the platform app address for Constant, and downloads and
 * installs an APK. It remembers the last downloaded file, so a repeat request for the same URL
 * installs again without downloading.
 */
package com.cylanex.sdk.ui.data.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.cylanex.sdk.BuildConfig;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.ex.HttpException;
import com.cylanex.sdk.core.provider.FileProvider;
import com.cylanex.sdk.core.task.TaskControllerImpl;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.ui.common.UpdateDialog;
import com.cylanex.sdk.ui.data.db.OptionManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 网络请求：表单POST（UTF-8），后台线程执行，prepare 在后台线程、结果回调在主线程
 */
public class ClientRequest {
    /**
     * Connect and read timeout in milliseconds (15 seconds), shared by API requests and APK
     * downloads.
     */
    private static final int TIMEOUT = 15000;
    /**
     * volatile lets the double-checked locking in with() publish a fully constructed instance.
     */
    private static volatile ClientRequest instance;

    /**
     * URL and file of the last completed download; written on the download thread and read on the
     * caller's thread, hence volatile.
     */
    private volatile String downloadedUrl;
    private volatile File downloadedFile;

    public static ClientRequest with() {
        if (instance == null) {
            synchronized (ClientRequest.class) {
                if (instance == null) {
                    instance = new ClientRequest();
                }
            }
        }
        return instance;
    }

    public <T> void post(String url, Callback.PrepareCallback<String, T> callback) {
        post(url, null, callback);
    }

    public <T> void post(String url, Map<String, String> params, Callback.PrepareCallback<String, T> callback) {
        request(url, params, null, callback);
    }

    /**
     * 上传图片（multipart/form-data，文件字段名 file）
     */
    public <T> void upload(Map<String, String> params, File file, Callback.PrepareCallback<String, T> callback) {
        // Reads HostConstants.upload at call time, so a later initUrl changes the target.
        request(HostConstants.upload, params, file, callback);
    }

    private <T> void request(final String url, final Map<String, String> params, final File file,
                             final Callback.PrepareCallback<String, T> callback) {
        // One raw thread per request with no pool and no cancellation; this path never calls
        // onCancelled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // Works on a copy, so the caller's map is never modified.
                    Map<String, String> body = withCommonParams(params);
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    if (file == null) {
                        writeForm(connection, body);
                    } else {
                        writeMultipart(connection, body, file);
                    }
                    // getResponseCode sends the request and reads the status line, so it must come
                    // after the body is written.
                    int code = connection.getResponseCode();
                    // HttpURLConnection exposes 4xx and 5xx bodies only through the error stream,
                    // which can be null; a null stream gives an empty response string.
                    InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    String response = in != null ? new String(readAll(in), "UTF-8") : "";
                    // Any status outside 200–299, redirects included, is thrown with the body
                    // attached. Example: status 404 becomes an HttpException with code 404 and the
                    // server's error text.
                    if (code < 200 || code >= 300) {
                        throw new HttpException(code, "网络请求失败(" + code + ")", response);
                    }
                    LogHelper.d("请求：" + url + "\n结果：" + response);
                    // prepare runs on this background thread so parsing stays off the main thread;
                    // if it throws, the catch below reports onError and onSuccess is not posted.
                    final T result = callback.prepare(response);
                    TaskControllerImpl.with().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Throwable ex) {
                    // Catching Throwable means parse failures and Errors both reach onError.
                    // isOnCallback is always false here, because onSuccess runs later on the main
                    // thread and its exceptions are not caught in this block.
                    LogHelper.d("请求失败：" + url, ex);
                    TaskControllerImpl.with().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ex, false);
                        }
                    });
                } finally {
                    // Releases the connection whether the call succeeded or failed.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 公共参数 game_id、promote_id：调用方已传时不覆盖
     */
    private Map<String, String> withCommonParams(Map<String, String> params) {
        // LinkedHashMap keeps the caller's order and appends the common ids after it; a null
        // params map yields only those two entries.
        Map<String, String> body = params != null ? new LinkedHashMap<>(params) : new LinkedHashMap<String, String>();
        // The check uses containsKey, so a caller-supplied null value is kept and later sent as an
        // empty string.
        if (!body.containsKey("game_id")) {
            body.put("game_id", OptionManager.with().getGameId());
        }
        if (!body.containsKey("promote_id")) {
            body.put("promote_id", OptionManager.with().getPromoteId());
        }
        return body;
    }

    private void writeForm(HttpURLConnection connection, Map<String, String> body) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : body.entrySet()) {
            // The separator goes only between pairs. Example: {a=1, b="x y"} is encoded as
            // a=1&b=x+y.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8"));
        }
        byte[] bytes = form.toString().getBytes("UTF-8");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Fixed-length mode sends a Content-Length header, so the byte count must exactly match
        // what is written below.
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = connection.getOutputStream();
        out.write(bytes);
        out.close();
    }

    private void writeMultipart(HttpURLConnection connection, Map<String, String> body, File file) throws IOException {
        // The boundary is made unique per call from the current time.
        String boundary = "----CylaNex" + System.currentTimeMillis();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Chunked mode is used because the total length, file included, is never computed in
        // advance.
        connection.setChunkedStreamingMode(8192);
        OutputStream out = connection.getOutputStream();
        for (Map.Entry<String, String> entry : body.entrySet()) {
            // Each text field becomes its own part, and a null value is sent as an empty part.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                    + (entry.getValue() != null ? entry.getValue() : "") + "\r\n").getBytes("UTF-8"));
        }
        // The MIME type is guessed from the file extension, with a generic binary type as the
        // fallback.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
        try (InputStream in = new FileInputStream(file)) {
            // Passing no listener and a total of 0 turns off progress reporting.
            copy(in, out, 0, null);
        }
        // The boundary followed by a trailing "--" closes the multipart body.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
    }

    /**
     * 检查更新，有更新时弹出强制更新框
     */
    public void getUpdateResult(final Activity activity) {
        // 请求：公共参数 + version=SDK版本；应答：{"code":200,"msg":"","data":{"is_update":1,"download":"<apk地址>"}}，is_update 为 0 或无 data 表示无需更新
        Map<String, String> params = new HashMap<>();
        params.put("version", BuildConfig.SDK_VERSION);
        post(HostConstants.getUpdateResult, params, new Callback.PrepareCallback<String, String>() {
            @Override
            public String prepare(String rawData) throws Throwable {
                JSONObject json = new JSONObject(rawData);
                JSONObject data = json.optJSONObject("data");
                // An update is reported only when code equals ResultBody.SUCCESS, data is present
                // and is_update is exactly 1; every other reply becomes an empty link.
                if (json.optInt("code") == ResultBody.SUCCESS && data != null && data.optInt("is_update") == 1) {
                    return data.optString("download");
                }
                return "";
            }

            @Override
            public void onSuccess(String link) {
                // An empty link means no update is needed, and a finishing activity cannot host
                // the dialog.
                if (TextHelper.isEmpty(link) || activity.isFinishing()) {
                    return;
                }
                // Shown under the tag update_dialog, with the link packed into the arguments by
                // UpdateDialog.toBundle.
                new UpdateDialog().showDialog(activity.getFragmentManager(), "update_dialog", UpdateDialog.toBundle(link));
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.d("检查更新失败：" + ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogHelper.d("检查更新取消");
            }
        });
    }

    /**
     * 获取平台APP地址，缓存给 Constant 使用
     */
    public void getCylaNexAppUrl() {
        // 应答：{"code":200,"msg":"","data":{"url":"<APP页面根地址>"}}
        post(HostConstants.getCylaNexAppUrl, new Callback.PrepareCallback<String, String>() {
            @Override
            public String prepare(String rawData) throws Throwable {
                JSONObject json = new JSONObject(rawData);
                JSONObject data = json.optJSONObject("data");
                // A non-success code or missing data gives an empty string, which onSuccess
                // ignores, so Constant keeps using its fallback base.
                return json.optInt("code") == ResultBody.SUCCESS && data != null ? data.optString("url") : "";
            }

            @Override
            public void onSuccess(String url) {
                if (TextHelper.isNotEmpty(url)) {
                    // Constant reads this value on every getAppAuthUrl call, so later pages pick
                    // it up right away.
                    Constant.setAppUrl(url);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.d("获取APP地址失败：" + ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogHelper.d("获取APP地址取消");
            }
        });
    }

    /**
     * 下载安装包并启动安装，进度在主线程回调
     */
    public void downloadApk(final Activity activity, final String url, final OnDownloadListener listener) {
        // Reuses the file only if the same URL finished downloading in this process and the file
        // still exists; installation then starts on the caller's thread with no progress
        // callbacks.
        if (url != null && url.equals(downloadedUrl) && downloadedFile != null && downloadedFile.exists()) {
            installApk(activity, downloadedFile);
            return;
        }
        // Marks the button as not clickable at 0% before the worker thread starts.
        notifyState(listener, false, "下载中 0%");
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // Uses the app-specific external downloads directory and falls back to
                    // internal cache when it is unavailable (null).
                    File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (dir == null) {
                        dir = activity.getCacheDir();
                    }
                    // The file name is fixed per package, so each download overwrites the previous
                    // APK.
                    final File file = new File(dir, activity.getPackageName() + ".apk");
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    // Plain GET; the status is checked before the target file is opened, so an
                    // error reply never truncates an existing APK.
                    int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        throw new HttpException(code, "下载失败(" + code + ")");
                    }
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        // getContentLength returns -1 when the server sends no length, and copy
                        // then sends no percent updates.
                        copy(in, out, connection.getContentLength(), listener);
                    }
                    // Recorded only after the full copy succeeds, so a failed download never
                    // becomes the reusable file.
                    downloadedUrl = url;
                    downloadedFile = file;
                    // State true makes the button clickable again with the install label, so the
                    // user can retry if the installer is closed.
                    notifyState(listener, true, "立即安装");
                    TaskControllerImpl.with().post(new Runnable() {
                        @Override
                        public void run() {
                            installApk(activity, file);
                        }
                    });
                } catch (Exception e) {
                    // Catches Exception only; the failure is logged and shown, and the button
                    // becomes clickable again for a retry. A partly written file is not recorded
                    // for reuse.
                    LogHelper.d("下载安装包失败：" + url, e);
                    ToastHelper.show("下载失败，请重试");
                    notifyState(listener, true, "重新下载");
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private void installApk(Activity activity, File file) {
        try {
            Uri uri;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match a provider declared in the manifest as package name
                // plus .fileprovider, or getUriForFile throws and the catch shows the failure
                // toast.
                String authority = activity.getApplicationInfo().packageName + ".fileprovider";
                uri = FileProvider.getUriForFile(activity, authority, file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets the system installer run in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            LogHelper.d("启动安装失败", e);
            ToastHelper.show("安装失败，请重试");
        }
    }

    /**
     * Always posts to the main thread; listener must be non-null because the posted runnable calls
     * it without a check.
     */
    private void notifyState(final OnDownloadListener listener, boolean state, CharSequence text) {
        final DownloadState downloadState = new DownloadState(state, text);
        TaskControllerImpl.with().post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadChanged(downloadState);
            }
        });
    }

    /**
     * Shared by downloads, multipart uploads and response reading; progress is reported only when
     * a listener is given and total is positive.
     */
    private void copy(InputStream in, OutputStream out, long total, OnDownloadListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long count = 0;
        int percent = 0;
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            count += len;
            // Notifies only when the whole percentage rises, and the long math avoids overflow on
            // large files. Example: total 20000 with 8192-byte reads gives 40%, then 81%, then
            // 100%.
            if (listener != null && total > 0 && count * 100 / total > percent) {
                percent = (int) (count * 100 / total);
                notifyState(listener, false, "下载中 " + percent + "%");
            }
        }
    }

    /**
     * Buffers the whole response in memory and closes the stream afterwards.
     */
    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, 0, null);
        in.close();
        return out.toByteArray();
    }

    /**
     * Button snapshot created fresh for each notifyState call: state true means clickable.
     */
    public static class DownloadState {
        public boolean state;       // 按钮是否可点击
        public CharSequence text;   // 按钮文字

        public DownloadState(boolean state, CharSequence text) {
            this.state = state;
            this.text = text;
        }
    }

    public interface OnDownloadListener {
        void onDownloadChanged(DownloadState state);
    }
}
