/*
 * Lists the user's secondary accounts for picking one at login, keeping the selection and default
 * flags in the account objects themselves. Tapping a row selects that account and deselects all
 * others, and getSelectedAccount asks SecondaryAccount to find the selection in the list. Tapping
 * the default button leaves the list as it is: it builds a copy with the flag flipped and passes
 * it to the set-default callback. The list changes only when setDefaultSecondaryAccount is called
 * afterwards. bindAccount is shared with the management subclass, which passes its own layout
 * name.
 */
package com.cylanex.sdk.ui.auth.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.SecondaryAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录时选择小号的适配器（单选在行内处理）
 */
public class SecondaryAccountAdapter extends BaseAdapter {

    private final List<SecondaryAccount> currentList = new ArrayList<>();

    /**
     * Invoked directly by the default button's click, so it needs to be set before rows can be
     * tapped.
     */
    private Callback.Callable<SecondaryAccount> onSetDefaultAccountCallback;

    public void setOnSetDefaultAccountCallback(Callback.Callable<SecondaryAccount> callback) {
        this.onSetDefaultAccountCallback = callback;
    }

    /**
     * Replaces the list; the selection and default flags are whatever the given objects carry.
     */
    public void setDataChanged(List<SecondaryAccount> dataChanged) {
        currentList.clear();
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    /**
     * 服务端设置成功后更新默认小号（同时只有一个默认小号）
     */
    public void setDefaultSecondaryAccount(SecondaryAccount account, int isDefault) {
        for (SecondaryAccount item : currentList) {
            if (item.getId() == account.getId()) {
                item.setIsDefault(isDefault);
            } else if (isDefault == 1) {
                item.setIsDefault(0);
            }
        }
        notifyDataSetChanged();
    }

    public SecondaryAccount getSelectedAccount() {
        return SecondaryAccount.getSelectedAccount(currentList);
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public SecondaryAccount getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SecondaryAccount item = getItem(position);
        convertView = bindAccount(convertView, parent, "yc_item_secondary_account", item);
        // Single choice by object identity: the tapped item is selected, every other one is
        // deselected, and all rows redraw.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SecondaryAccount account : currentList) {
                    account.setSelected(account == item);
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * 绑定选中标记、昵称、UID和默认按钮（小号管理列表共用）
     */
    protected View bindAccount(View convertView, ViewGroup parent, String layoutName, final SecondaryAccount item) {
        Context context = parent.getContext();
        ViewHolder holder;
        // A null convertView means a new row from the given layout; otherwise the cached holder is
        // reused.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, layoutName), null);
            holder = new ViewHolder();
            holder.check = ResHelper.findViewById(convertView, "xt_iv_check_tag");
            holder.nickname = ResHelper.findViewById(convertView, "xt_tv_nickname");
            holder.uid = ResHelper.findViewById(convertView, "xt_tv_uid");
            holder.setDefault = ResHelper.findViewById(convertView, "xt_tv_default");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String checkRes = item.isSelected() ? "yc_icon_check_selected" : "yc_icon_check_not_selected";
        holder.check.setImageResource(ResHelper.getDrawableId(context, checkRes));
        holder.nickname.setText(item.getNickname());
        // Status 0 adds a note after the UID; any other status shows the UID alone.
        holder.uid.setText(item.getStatus() == 0
                ? String.format("UID:%s（不可用）", item.getUid())
                : String.format("UID:%s", item.getUid()));

        boolean isDefault = item.getIsDefault() == 1;
        holder.setDefault.setText(isDefault ? "默认" : "设为默认");
        holder.setDefault.setTextColor(isDefault ? Color.parseColor("#0FC8C8") : Color.parseColor("#8a8a8a"));
        // The callback gets a toggled copy, so this row keeps its look until
        // setDefaultSecondaryAccount updates the list.
        holder.setDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSetDefaultAccountCallback.call(toggleDefault(item));
            }
        });
        return convertView;
    }

    /**
     * 复制一份并切换默认状态，服务端成功后再通过setDefaultSecondaryAccount更新列表
     */
    private static SecondaryAccount toggleDefault(SecondaryAccount account) {
        // Copies the account through a Parcel: write it, rewind to position 0 so reading starts at
        // the beginning, then read it back through CREATOR.
        Parcel parcel = Parcel.obtain();
        try {
            account.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            SecondaryAccount copy = SecondaryAccount.CREATOR.createFromParcel(parcel);
            copy.setSelected(account.isSelected());
            // Inverts the default flag: 1 becomes 0 and any other value becomes 1.
            copy.setIsDefault(account.getIsDefault() == 1 ? 0 : 1);
            return copy;
        } finally {
            // Recycled in finally, so the parcel goes back to the pool even if reading throws.
            parcel.recycle();
        }
    }

    public static class ViewHolder {
        public ImageView check;
        public TextView nickname;
        public TextView uid;
        public TextView setDefault;
    }
}
