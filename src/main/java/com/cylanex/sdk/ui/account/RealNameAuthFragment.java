/*
 * Hosts the real-name verification screen: a toolbar whose back arrow runs a caller-supplied
 * callback, and a container that holds one child fragment at a time. initData reads the account's
 * verification flag and puts either the entry form or the result view in the container. When the
 * form reports completion, the container is switched to the result view, so a user moves from form
 * to result without leaving this host.
 */
package com.cylanex.sdk.ui.account;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.ui.data.db.AccountManager;

/**
 * 实名制认证
 */
public class RealNameAuthFragment extends BaseFragment {
    private FrameLayout container;
    /**
     * Run when the toolbar navigation is tapped; if it is null, tapping back does nothing.
     */
    private Runnable onBackCallback;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_realname_auth";
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar toolbar= findViewById(view,"realname_auth_toolbar");
        toolbar.setTitle("实名认证");
        toolbar.setTitleStyle(Typeface.BOLD);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onBackCallback!=null){
                    onBackCallback.run();
                }
            }
        });
        // Child fragment transactions use this view's id as their target, so the layout view must
        // carry an id.
        container= findViewById(view,"realname_auth_container");
    }

    @Override
    protected void initData() {
        boolean isRealNameAuth = AccountManager.with().isRealNameAuth();
        if (isRealNameAuth) {
            showRealNameAuthResult();
        } else {
            showRealNameAuthEdit();
        }
    }

    /**
     * 显示实名认证信息填写界面
     */
    private void showRealNameAuthEdit() {
        RealNameAuthEditFragment editFragment=new RealNameAuthEditFragment();
        // commitAllowingStateLoss lets the swap go through even after state is saved, at the cost
        // that it may be lost if state is restored.
        getChildFragmentManager().beginTransaction().replace(container.getId(),editFragment).commitAllowingStateLoss();
        editFragment.setOnRealNameAuthCompletedCallbacks(new Runnable() {
            @Override
            public void run() {
                showRealNameAuthResult();
            }
        });
    }

    /**
     * 切换到认证结果展示
     */
    private void showRealNameAuthResult() {
        // Clears any views still in the container before the result fragment replaces whatever
        // fragment was there.
        container.removeAllViews();
        getChildFragmentManager().beginTransaction().replace(container.getId(),new RealNameAuthResultFragment()).commitAllowingStateLoss();
    }
}
