/*
 * Lists filter labels as plain text rows and replaces the whole list on each update.
 */
package com.cylanex.sdk.ui.account.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 明细筛选弹窗（全部/收入/支出）的适配器
 */
public class WalletSortAdapter extends BaseAdapter {

    private final List<String> currentList = new ArrayList<>();

    /**
     * Clears before adding, so the rows always match the last call; the argument must be non-null.
     */
    public void setDataChanged(List<String> dataChanged) {
        currentList.clear();
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public String getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflated root must itself be a TextView, because the row is cast and filled directly
        // without a holder.
        if (convertView == null) {
            Context context = parent.getContext();
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "yc_item_wallet_sort"), null);
        }
        ((TextView) convertView).setText(getItem(position));
        return convertView;
    }
}
