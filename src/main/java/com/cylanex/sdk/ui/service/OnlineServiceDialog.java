/*
 * Shows a centered dialog of online support contacts, passed in as a list of OnlineService
 * parcelables built with toBundle. initData hides both the QQ row and the WeChat row, then reveals
 * and fills one row for each entry, with isWeChat choosing which row. Tapping the QQ row opens a
 * confirmation dialog that can launch the QQ chat client, and then closes this dialog. Tapping the
 * WeChat row copies the account text. The window width is recomputed from the current
 * configuration on data init, on resume and on configuration change.
 */
package com.cylanex.sdk.ui.service;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.image.ImageManagerImpl;
import com.cylanex.sdk.core.image.ImageOptions;
import com.cylanex.sdk.core.provider.ApplicationWrapper;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.data.model.OnlineService;

import java.util.ArrayList;
import java.util.List;

public class OnlineServiceDialog extends BaseDialogFragment {

    /**
     * Key shared by toBundle and initData; both must use the same string or the list will not be
     * found.
     */
    private static final String EXTRA_ONLINE_SERVICE_LIST = "online_service_list";

    public static Bundle toBundle(List<OnlineService> data) {
        Bundle bundle = new Bundle();
        // Wrapped in a new ArrayList because putParcelableArrayList accepts only an ArrayList,
        // while callers may pass any List.
        bundle.putParcelableArrayList(EXTRA_ONLINE_SERVICE_LIST, new ArrayList<>(data));
        return bundle;
    }

    /**
     * QQ row views, looked up once in initView and filled in initData; the WeChat fields below
     * mirror them.
     */
    private LinearLayout qqContainer;
    private ImageView qqLogo;
    private TextView qqTitle;
    private TextView qqAccount;
    private LinearLayout wechatContainer;
    private ImageView wechatLogo;
    private TextView wechatTitle;
    private TextView wechatAccount;

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_online_service";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        qqContainer = findViewById(view, "yc_qq_container");
        qqLogo = findViewById(view, "yc_qq_logo");
        qqTitle = findViewById(view, "yc_qq_title");
        qqAccount = findViewById(view, "yc_qq_account");
        // ORs in the underline bit so the paint flags already set on the view are kept.
        qqAccount.setPaintFlags(qqAccount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); //下划线

        wechatContainer = findViewById(view, "yc_wechat_container");
        wechatLogo = findViewById(view, "yc_wechat_logo");
        wechatTitle = findViewById(view, "yc_wechat_title");
        wechatAccount = findViewById(view, "yc_wechat_account");
    }

    @Override
    protected void initData() {
        // Sizing is also applied here, but it only takes effect if the dialog window already
        // exists; onResume applies it again.
        setDialogWindowSize(getResources().getConfiguration());

        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        // Reads back the list stored by toBundle.
        List<OnlineService> onlineServiceList = bundle.getParcelableArrayList(EXTRA_ONLINE_SERVICE_LIST);
        
        // Both rows start hidden, so a contact type missing from the list stays hidden; for
        // example, a list holding only one WeChat entry shows only the WeChat row.
        qqContainer.setVisibility(View.GONE);
        wechatContainer.setVisibility(View.GONE);
        // Every entry that is not WeChat is treated as QQ. If two entries map to the same row, the
        // later entry's logo, title and value overwrite the earlier ones.
        for (final OnlineService data : onlineServiceList) {
            if (data.isWeChat()) {
                wechatContainer.setVisibility(View.VISIBLE);
                ImageManagerImpl.with().bind(wechatLogo, data.getLogo(), getImageOptions());
                wechatTitle.setText(data.getTitle());
                wechatAccount.setText(data.getValue());
            } else {
                qqContainer.setVisibility(View.VISIBLE);
                ImageManagerImpl.with().bind(qqLogo, data.getLogo(), getImageOptions());
                qqTitle.setText(data.getTitle());
                qqAccount.setText(data.getValue());
            }
        }

        qqContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the QQ number from the account TextView, i.e. the value of the last QQ
                // entry bound in the loop.
                showAlertDialog(qqAccount.getText().toString());

                // The confirmation dialog is shown before this one closes, and it captures the
                // number as a string, so it does not depend on this dialog's views.
                dismissAllowingStateLoss();
            }
        });
        
        wechatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the account text to TextHelper.plainText with a Runnable that shows the
                // copy-success toast; this dialog stays open.
                TextHelper.plainText(wechatAccount.getText().toString(), new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show("复制成功!");
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the width each time the dialog resumes, when its window is available.
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses newConfig directly, because orientation and screenWidthDp change on rotation.
        setDialogWindowSize(newConfig);
    }

    /**
     * 设置Dialog宽高
     */
    private void setDialogWindowSize(Configuration newConfig) {
        // Does nothing until both the dialog and its window exist.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            // Portrait takes 70% of the screen width in dp and landscape takes 40%. The float
            // product is boxed as a Number and truncated by intValue, so a 411dp portrait width
            // gives 287.7, which becomes 287dp, and an 800dp landscape width gives 320dp.
            Number newWidth = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ?
                    newConfig.screenWidthDp * 0.7f :
                    newConfig.screenWidthDp * 0.4f;
            int width = DisplayHelper.dp2px(getActivity(), newWidth.intValue());
            // Height wraps the content; only the width follows the screen.
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//系统默认背景去除dialog4个角的黑框
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Builds fresh options on each call: centered scaling at size 40 by 40.
     */
    private ImageOptions getImageOptions() {
        return new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.CENTER)
                .setSize(40, 40)
                .build();
    }

    /**
     * Only the confirm button is wired; confirming starts the QQ client with the captured number.
     */
    private void showAlertDialog(final String qq) {
        new MsgAlertDialog.Builder()
                .setTitle("联系客服")
                .setMessage("即将打开QQ联系客服")
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startQQAppClient(qq); // 启动QQ客户端
                    }
                })
                .show(getFragmentManager());
    }

    /**
     * 启动QQ客户端
     */
    private void startQQAppClient(String qq) {
        try {
            // The number is concatenated into the query without encoding.
            String chatUri = "mqqwpa://im/chat?chat_type=wpa&uin="
                    + qq
                    + "&version=1";
            Intent intent;
            // On API 22 and above, the URI is parsed with URI_ANDROID_APP_SCHEME. Below that, a
            // plain ACTION_VIEW intent carries the parsed Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent = Intent.parseUri(chatUri, Intent.URI_ANDROID_APP_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(chatUri));
            }
            // Needed because the activity is started from the application context, not from an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationWrapper.context().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the mqqwpa scheme; logs the failure and shows
            // a toast asking the user to install QQ.
            LogHelper.d("未检测到QQ客户端，请安装后重试。");
            ToastHelper.show("未检测到QQ客户端，请安装后重试。");
        } catch (Exception e) {
            // Catches any other failure, such as a URISyntaxException thrown by parseUri, and
            // reports a generic open failure.
            LogHelper.d("打开QQ客户端失败!");
            ToastHelper.show("打开QQ客户端失败!");
        }
    }
}
