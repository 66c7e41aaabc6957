/*
 * Offers a game update in a dialog that cannot be cancelled, and starts the download when the user
 * taps submit. Callers build the arguments with toBundle(). initData reads the download link back
 * and binds the submit button. Download progress is mirrored onto that button's text and
 * clickability. The window width follows orientation and is refreshed on setup, on resume and on
 * configuration change.
 */
package com.cylanex.sdk.ui.common;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.ui.data.api.ClientRequest;

public class UpdateDialog extends BaseDialogFragment {
    private static final String EXTRA_GAME_DOWNLOAD_LINK = "game_download_link";

    /**
     * Builds the fragment arguments that initData reads the download link from.
     */
    public static Bundle toBundle(String gameDownloadLink) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_GAME_DOWNLOAD_LINK, gameDownloadLink);
        return bundle;
    }

    private TextView tvSubmit;

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_update";
    }

    @Override
    protected void initView(View view) {
        setCancelable(false);
        this.tvSubmit = findViewById(view, "xt_tv_confirm_submit");
    }

    @Override
    protected void initData() {
        setDialogWindowSize(getResources().getConfiguration());
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        // A missing or null link is read back as an empty string, which is passed on unchanged to
        // the download request.
        final String gameDownloadLink = bundle.getString(EXTRA_GAME_DOWNLOAD_LINK, "");
        ViewHelper.setSingleClick(tvSubmit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadApk(gameDownloadLink);
            }
        });
    }

    private void downloadApk(String gameDownloadLink) {
        // Each state change from the request updates the submit button: state.state sets whether
        // it can be tapped again, and state.text becomes its label.
        ClientRequest.with().downloadApk(getActivity(), gameDownloadLink, new ClientRequest.OnDownloadListener() {
            @Override
            public void onDownloadChanged(ClientRequest.DownloadState state) {
                tvSubmit.setClickable(state.state);
                tvSubmit.setText(state.text);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    private void setDialogWindowSize(Configuration newConfig) {
        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        // Width is 70% of the screen width in portrait and 40% otherwise, in dp before conversion
        // to pixels; for example, 800 dp in landscape gives 320 dp, and height wraps the content.
        Number width = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? newConfig.screenWidthDp * 0.7F : newConfig.screenWidthDp * 0.4F;
        window.setLayout(DisplayHelper.dp2px(getActivity(), width.intValue()), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
    }
}
