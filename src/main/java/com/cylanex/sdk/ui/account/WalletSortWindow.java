/*
 * Shows a drop-down list of text options below a parent view inside a PopupWindow. It reports the
 * tapped index and closes itself after the tap. create must be called first with the anchor,
 * because show does nothing until parent is set. Pause, stop and destroy of the host activity,
 * delivered through ActivityLifecycleCompat, also close it, and the dismiss listener clears the
 * showing flag and runs the dismiss callback.
 */
package com.cylanex.sdk.ui.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.lifecycle.ActivityLifecycleCompat;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.account.adapter.WalletSortAdapter;

import java.util.Arrays;

public class WalletSortWindow extends ActivityLifecycleCompat {

    private final WalletSortAdapter adapter = new WalletSortAdapter();
    private final PopupWindow popupWindow;
    private View parent;

    private OnConsumer<Integer> onItemClickCallback;
    private Runnable onDismissCallback;

    /**
     * Set by show and cleared only in the dismiss listener, so it follows the popup's real
     * closing, including taps outside it.
     */
    private boolean isShowing;

    public WalletSortWindow(Context context) {
        super(context);

        popupWindow = new PopupWindow(context);
        // Outside touch with a transparent background drawable lets a tap outside the popup close
        // it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void create(View parent) {
        this.parent = parent;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int layoutResId = ResHelper.getLayout(getActivity(), "yc_popwind_wallet_sort");
        View contentView = inflater.inflate(layoutResId, null);
        popupWindow.setContentView(contentView);
        // Width follows the anchor at creation time. show re-reads the anchor width so a later
        // layout change is picked up.
        popupWindow.setWidth(parent.getWidth());
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        ListView listView = ResHelper.findViewById(contentView, "popwind_sort_list");
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen index is delivered before dismiss, so the consumer sees the choice
                // before onDismissCallback runs.
                if (onItemClickCallback != null) {
                    onItemClickCallback.accept(position);
                }
                dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isShowing = false;
                if (onDismissCallback != null) {
                    onDismissCallback.run();
                }
            }
        });
    }

    public void show(String... data) {
        if (popupWindow != null && parent != null) {
            // The popup opens 10 px left of and 15 px up from the anchor's bottom-left corner. It
            // is then filled with the options and resized to the anchor width with content height.
            popupWindow.showAsDropDown(parent, -10, -15);
            adapter.setDataChanged(Arrays.asList(data));
            popupWindow.update(parent.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
            isShowing = true;
        }
    }

    public void setOnItemClickCallback(OnConsumer<Integer> onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    public void setOnDismissCallback(Runnable onDismissCallback) {
        this.onDismissCallback = onDismissCallback;
    }

    /**
     * Does nothing when the popup is not showing. Otherwise the dismiss listener resets isShowing
     * and runs the callback.
     */
    public void dismiss() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Closes the popup when the host activity pauses, stops or is destroyed, so the window does
     * not outlive its screen.
     */
    @Override
    protected void onPause(Activity activity) {
        super.onPause(activity);
        dismiss();
    }

    @Override
    protected void onStop(Activity activity) {
        super.onStop(activity);
        dismiss();
    }

    @Override
    protected void onDestroy(Activity activity) {
        super.onDestroy(activity);
        dismiss();
    }

    public boolean isShowing() {
        return isShowing;
    }
}
