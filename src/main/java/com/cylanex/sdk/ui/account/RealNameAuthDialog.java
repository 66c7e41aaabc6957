/*
 * Hosts the real-name verification flow in a full-screen black dialog that cannot be cancelled and
 * has no visible back navigation. initData loads the input fragment into the container and
 * registers a completion hook on it. When the hook fires, the container switches to the result
 * fragment. One second later the dialog runs its own completion callback and dismisses itself. The
 * window layout is re-applied on resume and on configuration changes so it keeps filling the
 * screen.
 */
package com.cylanex.sdk.ui.account;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.widget.MaterialToolBar;

/**
 * 实名认证弹框
 */
public class RealNameAuthDialog extends BaseDialogFragment {
    private FrameLayout container;
    /**
     * Runs just before the dialog closes after a successful verification; it may be null.
     */
    private Runnable onRealNameAuthCompletedCallbacks;

    public void setOnRealNameAuthCompletedCallbacks(Runnable onRealNameAuthCompletedCallbacks) {
        this.onRealNameAuthCompletedCallbacks = onRealNameAuthCompletedCallbacks;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_realname_auth";
    }

    @Override
    protected void initView(View view) {
        view.setBackgroundColor(Color.BLACK);

        MaterialToolBar actionBar = findViewById(view, "realname_auth_toolbar");
        actionBar.setTitle("实名认证");
        actionBar.setTitleStyle(Typeface.BOLD);
        actionBar.setNavigationVisibility(View.INVISIBLE);
        container = findViewById(view, "realname_auth_container");
    }

    @Override
    protected void initData() {
        setCancelable(false);
        setDialogWindowSize(getResources().getConfiguration());

        // The commit is asynchronous, and the hook is attached afterwards. The input fragment only
        // runs the hook after a successful server reply, which needs a user tap first.
        RealNameAuthEditFragment fragment = new RealNameAuthEditFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(container.getId(), fragment)
                .commitAllowingStateLoss();

        fragment.
                setOnRealNameAuthCompletedCallbacks(new Runnable() {
                    @Override
                    public void run() {
                        showRealNameAuthResult();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWindowSize(getResources().getConfiguration());
    }

    private void showRealNameAuthResult() {
        // Removes the input form's views at once; the fragment replacement itself is applied
        // asynchronously by the transaction.
        container.removeAllViews();
        getChildFragmentManager()
                .beginTransaction()
                .replace(container.getId(), new RealNameAuthResultFragment())
                .commitAllowingStateLoss();
        // The 1000 ms delay keeps the result page on screen for a second before the host callback
        // runs and the dialog is dismissed with state loss allowed.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onRealNameAuthCompletedCallbacks != null) {
                    onRealNameAuthCompletedCallbacks.run();
                }
                dismissAllowingStateLoss();
            }
        }, 1000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    /**
     * The configuration is not used: the window is set to fill the screen in both directions with
     * a black background whenever the dialog and its window exist.
     */
    private void setDialogWindowSize(Configuration newConfig) {
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }
        }
    }
}
