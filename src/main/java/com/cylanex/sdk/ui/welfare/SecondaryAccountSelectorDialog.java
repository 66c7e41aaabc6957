/*
 * Shows a dialog with a wheel of secondary accounts and reports the account picked. with() copies
 * the list into the arguments and shows the dialog using the class's simple name as its tag.
 * initData reads that list into the wheel and preselects the first entry. Confirm hands the item
 * at the wheel's first index to the completion callback and then dismisses, while cancel only
 * dismisses. The window width is recomputed from the screen width when data is set up, on resume
 * and on configuration change.
 */
package com.cylanex.sdk.ui.welfare;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.widget.wheelview.OptionWheelView;
import com.cylanex.sdk.core.widget.wheelview.adapter.ArrayWheelAdapter;
import com.cylanex.sdk.ui.data.model.SecondaryAccount;

import java.util.ArrayList;
import java.util.List;

public class SecondaryAccountSelectorDialog extends BaseDialogFragment {
    private static final String EXTRA_ACCOUNT_LIST = "account_list";
    private OptionWheelView wheelView;
    /**
     * Receives the chosen account on confirm. If it is left null, confirm only dismisses the
     * dialog.
     */
    private OnConsumer<SecondaryAccount> onCompletedCallbacks;

    public SecondaryAccountSelectorDialog() {

    }

    public static SecondaryAccountSelectorDialog with(FragmentManager fragmentManager,
                                                      List<SecondaryAccount> data) {
        final Bundle bundle = new Bundle();
        // Copied into an ArrayList because a Bundle stores parcelable lists only as ArrayList.
        bundle.putParcelableArrayList(EXTRA_ACCOUNT_LIST, new ArrayList<>(data));

        final String fragmentTag = SecondaryAccountSelectorDialog.class.getSimpleName();
        SecondaryAccountSelectorDialog dialog = new SecondaryAccountSelectorDialog();
        return dialog.showDialog(fragmentManager, fragmentTag, bundle);
    }

    public void setOnCompletedCallbacks(OnConsumer<SecondaryAccount> callback) {
        this.onCompletedCallbacks = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_secondary_account_selector";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        wheelView = findViewById(view, "account_wheel_view");

        int unselectedColor = Color.parseColor("#8a8a8a"); //未选中wheelView的字体颜色
        int selectedColor = Color.parseColor("#F9F9F9"); //中间选中wheelView的字体颜色
        int dividerColor = Color.parseColor("#8a8a8a"); //选中item上下分割线的颜色
        wheelView.setTextSize(16) //设置wheelView字体大小
                .setLineSpacingMultiplier(2.0f) //设置item之间的间距系数
                .setTextColor(selectedColor) //选中item的字体颜色
                .setTextColorHint(unselectedColor) //非选中item的字体颜色
                .setDividerColor(dividerColor);

        findViewById(view, "selector_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(view, "selector_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index1 comes from the first wheel. Because of the bounds check, confirming with
                // an empty list or an out-of-range index does nothing and leaves the dialog open.
                OptionWheelView.Result wheelResult = wheelView.getSelectedResultIndex();
                ArrayWheelAdapter<?> adapter = wheelView.firstAdapter();
                if (adapter != null && adapter.getItemsCount() > wheelResult.index1) {
                    // The cast holds because initData fills the adapter with the SecondaryAccount
                    // list from the arguments.
                    SecondaryAccount account = (SecondaryAccount) adapter.getItem(wheelResult.index1);
                    if (onCompletedCallbacks != null) {
                        onCompletedCallbacks.accept(account);
                    }
                    dismiss();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initData() {
        setDialogWindowSize(getResources().getConfiguration());

        final Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        List<SecondaryAccount> data = bundle.getParcelableArrayList(EXTRA_ACCOUNT_LIST);
        wheelView.setAdapter(data);
        // Starts on the first account, so confirming without scrolling picks index 0.
        wheelView.getFirstWheelView().setCurrentItem(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // setDialogWindowSize skips when getDialog() or its window is null, so repeating it here
        // sizes a window that did not yet exist when initData ran.
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the new configuration so that a rotation resizes the dialog right away.
        setDialogWindowSize(newConfig);
    }

    private void setDialogWindowSize(Configuration configuration) {
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
                // Portrait uses 70% of the screen width in dp and landscape uses 45%. A 360 dp
                // portrait screen gives 252 dp, and an 800 dp landscape screen gives 360 dp.
                // intValue truncates the result before dp2px converts it to pixels.
                Number factor = isPortrait ? configuration.screenWidthDp * 0.7f : configuration.screenWidthDp * 0.45f;
                window.setLayout(DisplayHelper.dp2px(getActivity(), factor.intValue()),
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The height wraps the content and the window is centred.
                window.setGravity(Gravity.CENTER);
            }
        }
    }
}
