/*
 * Shows welfare-coin transaction rows by passing each record's title, time, type and amount to
 * WalletRecordAdapter.bindRecord, so both record lists share one layout and the same sign
 * handling.
 */
package com.cylanex.sdk.ui.account.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cylanex.sdk.ui.data.model.WelfareCoinRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 福利币明细列表的适配器（与平台币明细共用行布局）
 */
public class WelfareCoinRecordAdapter extends BaseAdapter {

    private final List<WelfareCoinRecord> currentList = new ArrayList<>();

    /**
     * isRefresh true replaces the rows and false appends the next page; receive must be non-null.
     */
    public void setDataChanged(List<WelfareCoinRecord> receive, boolean isRefresh) {
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(receive);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public WelfareCoinRecord getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WelfareCoinRecord item = getItem(position);
        return WalletRecordAdapter.bindRecord(convertView, parent, item.getTitle(), item.getCreatetime(), item.getType(), item.getAmount());
    }
}
