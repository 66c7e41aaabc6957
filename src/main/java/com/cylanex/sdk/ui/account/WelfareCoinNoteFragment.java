/*
 * Shows the welfare-coin explanation screen. It only sets the toolbar title and passes back clicks
 * to a callback supplied by its host; WelfareCoinFragment uses that callback to remove this
 * fragment and restore its own content.
 */
package com.cylanex.sdk.ui.account;

import android.graphics.Typeface;
import android.view.View;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.widget.MaterialToolBar;

public class WelfareCoinNoteFragment extends BaseFragment {

    private Runnable onBackCallback;

    /**
     * Back clicks do nothing until this is set; WelfareCoinFragment sets it right after committing
     * the transaction.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_welfare_coin_note";
    }

    @Override
    protected void initView(View container) {
        MaterialToolBar toolBar = findViewById(container, "welfare_coin_toolbar");
        toolBar.setTitle("福利币提示说明");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
    }
}
