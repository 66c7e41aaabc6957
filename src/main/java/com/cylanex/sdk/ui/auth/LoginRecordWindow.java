/*
 * Shows saved login records as a drop-down list under an anchor view and reports the record the
 * user taps. create must run first: it stores the anchor, inflates the list layout and wires the
 * adapter, the item clicks and the dismiss listener. show then anchors the popup and loads records
 * from AccountManager, filtered by an optional AuthType. Activity pause, stop and destroy each
 * close the popup, and isShowing follows its state through the dismiss listener.
 */
package com.cylanex.sdk.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.lifecycle.ActivityLifecycleCompat;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.auth.adapter.LoginListAdapter;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.LoginRecord;

/**
 * 登录记录
 */
public class LoginRecordWindow extends ActivityLifecycleCompat {

    private View parent;

    private boolean isShowing;

    private LoginListAdapter adapter;

    private Runnable onDismissCallback;

    private OnConsumer<LoginRecord> onItemClickCallback;

    /**
     * Built in the constructor with a transparent background and outside touches enabled, so
     * tapping outside closes it and fires the dismiss listener.
     */
    private final PopupWindow popupWindow;

    public LoginRecordWindow(Context base) {
        super(base);
        this.popupWindow = new PopupWindow(base);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void create(View parentView) {
        this.parent = parentView;

        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        View contentView = inflater.inflate(ResHelper.getLayout(this.getActivity(), "yc_popwind_login_record"), null);
        this.popupWindow.setContentView(contentView);
        // The width copies the anchor at create time; show later resizes the popup to the anchor's
        // current width.
        this.popupWindow.setWidth(parentView.getWidth());
        this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        ListView listView = ResHelper.findViewById(contentView, "list");
        adapter = new LoginListAdapter(this);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the adapter's count, and the popup closes on
                // every tap, whether or not a record was passed on.
                if (onItemClickCallback != null && adapter.getCount() > position)
                    onItemClickCallback.accept(adapter.getItem(position));
                dismiss();
            }
        });
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The flag is reset here rather than in dismiss, so outside touches also clear it.
                isShowing = false;

                if (onDismissCallback != null)
                    onDismissCallback.run();
            }
        });
    }

    public void setOnItemClickCallback(OnConsumer<LoginRecord> onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    public void setOnDismissCallback(Runnable onDismissCallback) {
        this.onDismissCallback = onDismissCallback;
    }


    public void show() {
        // Passes a null type on to findLoginRecordByType.
        show(null);
    }

    public void show(AuthType authType) {
        // Does nothing until create has stored an anchor.
        if (this.popupWindow != null && this.parent != null) {
            // The popup drops 10 px below the anchor; the records are loaded after it is shown,
            // and update then re-applies the width.
            this.popupWindow.showAsDropDown(this.parent, 0, 10);
            this.adapter.setDataChanged(AccountManager.with().findLoginRecordByType(authType));
            this.popupWindow.update(this.parent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            this.isShowing = true;
        }
    }

    public void dismiss() {
        if (this.popupWindow != null && popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }

    @Override
    protected void onPause(Activity activity) {
        super.onPause(activity);
        this.dismiss();
    }

    @Override
    protected void onStop(Activity activity) {
        super.onStop(activity);
        this.dismiss();
    }

    @Override
    protected void onDestroy(Activity activity) {
        super.onDestroy(activity);
        this.dismiss();
    }

    public boolean isShowing() {
        return isShowing;
    }
}
