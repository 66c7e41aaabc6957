/*
 * Fetches the current game notice from the server and, when it has a link, opens it in
 * GameNoticeDialog. getNoticeContent posts the stored token, and prepare parses the JSON reply
 * into a ResultBody while also passing the if_fracture flag to PayControlUtils. onSuccess, which
 * receives that ResultBody type, calls showNoticeDialog, and showNoticeDialog removes any visible
 * notice dialog before showing a new one. Errors and cancellations are only logged.
 */
package com.cylanex.sdk.ui.notice;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.PayControlUtils;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.GameNotice;

import java.util.HashMap;

import org.json.JSONObject;

public class NoticeApiProvider implements INoticeApiProvider {

    /**
     * One fixed tag lets each call find the dialog added by the previous one.
     */
    private static final String TAG_NOTICE_DIALOG = GameNoticeDialog.class.getSimpleName();

    @Override
    public void getNoticeContent(final Activity activity) {
        HashMap<String, String> params = new HashMap<>();
        String token = AccountManager.with().getToken();
        // The token is added only when present, so without a login the request goes out with an
        // empty parameter map.
        if (TextHelper.isNotEmpty(token)) {
            params.put("token", token);
        }
        ClientRequest.with().post(HostConstants.getGameNotice, params, new Callback.PrepareCallback<String, ResultBody<GameNotice>>() {
            @Override
            public ResultBody<GameNotice> prepare(String rawData) throws Throwable {
                JSONObject jsonObject = new JSONObject(rawData);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                // Code 200 with a data key builds a GameNotice. If data is not a JSON object, the
                // strings become empty and if_fracture defaults to true; if it is an object
                // without that key, optBoolean yields false.
                if (code == 200 && jsonObject.has("data")) {
                    JSONObject jsonObj = jsonObject.optJSONObject("data");
                    String href = jsonObj != null ? jsonObj.optString("href") : "";
                    String title = jsonObj != null ? jsonObj.optString("title") : "";
                    String content = jsonObj != null ? jsonObj.optString("content") : "";
                    boolean if_fracture = jsonObj != null ? jsonObj.optBoolean("if_fracture") : true;
                    GameNotice gameNotice = new GameNotice(title, href, content, if_fracture);
                    PayControlUtils.getInstance().setCanShow(if_fracture);
                    return ResultBody.create(gameNotice, code, msg);
                } else if (code == 0) {
                    JSONObject jsonObj = jsonObject.optJSONObject("data");
                    boolean if_fracture = jsonObj != null ? jsonObj.optBoolean("if_fracture") : true;
                    PayControlUtils.getInstance().setCanShow(if_fracture);
                    return ResultBody.create(code, msg);
                } else {
                    return ResultBody.create(code, msg);
                }
            }

            @Override
            public void onSuccess(ResultBody<GameNotice> result) {
                GameNotice gameNotice = result.getData();
                // A dialog opens only for code 200 with a non-empty href; a notice with a title
                // and content but no link is just logged.
                if (result.getCode() == 200 && gameNotice != null && TextHelper.isNotEmpty(gameNotice.getHref())) {
                    showNoticeDialog(activity, gameNotice.getTitle(), gameNotice.getContent(), gameNotice.getHref());
                } else {
                    LogHelper.e("当前游戏暂无公告！");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.e("获取当前游戏公告失败：" + ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogHelper.e("获取当前游戏公告失败：" + cex.getMessage());
            }
        });
    }

    @Override
    public void showNoticeDialog(Activity activity, String title, String content, String link) {
        // A null or finishing activity gets no dialog.
        if (activity != null && !activity.isFinishing()) {
            final FragmentManager fragmentManager = activity.getFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString(GameNoticeDialog.EXTRA_TITLE, title);
            bundle.putString(GameNoticeDialog.EXTRA_MESSAGE, content);
            bundle.putString(GameNoticeDialog.EXTRA_LINK, link);

            Fragment fragment = fragmentManager.findFragmentByTag(TAG_NOTICE_DIALOG);
            // Only a visible earlier notice is removed; commitAllowingStateLoss lets the removal
            // go ahead even after the activity has saved its state.
            if (fragment != null && fragment.isVisible()) {
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            GameNoticeDialog noticeDialog = new GameNoticeDialog();
            // The dialog is passed the same tag that findFragmentByTag looks up above, which is
            // how the next call finds it.
            noticeDialog.showDialog(fragmentManager, TAG_NOTICE_DIALOG, bundle);
        }
    }
}
