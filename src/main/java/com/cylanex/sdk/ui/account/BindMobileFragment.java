/*
 * Hosts the bind-mobile flow in one container and swaps child fragments in order: bind a number,
 * show the bound number, verify the old number, then bind a new one. Each child's completion
 * callback triggers the next replacement and sets the toolbar title to match. Finishing the last
 * step runs the same onBackCallback as the toolbar's navigation button, so both ways out of the
 * flow go through one callback.
 */
package com.cylanex.sdk.ui.account;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.Account;

public class BindMobileFragment extends BaseFragment {

    private Runnable onBackCallback;
    private MaterialToolBar toolBar;
    private FrameLayout containerView;


    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_bind_mobile";
    }

    @Override
    protected void initView(View view) {
        toolBar = findViewById(view, "bind_mobile_toolbar");
        toolBar.setTitle("绑定手机号");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null){
                    onBackCallback.run();
                }
            }
        });
        containerView = findViewById(view, "bind_mobile_container");
    }

    @Override
    protected void initData() {
        // An account that already has a mobile skips the binding step and goes straight to the
        // bound-number view; a missing account or one without a mobile starts at binding.
        Account account = AccountManager.with().getAccount();
        if (account != null && account.hasMobile()){
            showBindMobileResult();
        } else {
            final BindMobile1Fragment fragment = new BindMobile1Fragment();
            // commitAllowingStateLoss does not throw when the host's state has already been saved,
            // at the cost of the change being dropped if that state is later restored.
            getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();
            fragment.setOnBindMobileCompletedCallback(new Callback.Callable<String>() {
                @Override
                public void call(String s) {
                    showBindMobileResult();
                }
            });
        }
    }

    private void showBindMobileResult(){
        toolBar.setTitle("绑定手机号");
        final BindMobile2Fragment fragment = new BindMobile2Fragment();
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();
        fragment.setOnModifyMobileCallback(new Runnable() {
            @Override
            public void run() {
                showVerifyMobile();
            }
        });
    }

    private void showVerifyMobile(){
        toolBar.setTitle("原手机号验证");
        final BindMobile3Fragment fragment = new BindMobile3Fragment();
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();
        fragment.setOnModifyMobileVerifyCompletedCallback(new Runnable() {
            @Override
            public void run() {
                showModifyMobile();
            }
        });
    }

    private void showModifyMobile(){
        toolBar.setTitle("绑定新手机号");
        final BindMobile4Fragment fragment = new BindMobile4Fragment();
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();
        // Completing the new-number step leaves the whole flow through onBackCallback; if none is
        // set, the new-number screen simply stays shown.
        fragment.setOnCompletedCallback(new Runnable() {
            @Override
            public void run() {
                if (onBackCallback != null){
                    onBackCallback.run();
                }
            }
        });
    }
}
