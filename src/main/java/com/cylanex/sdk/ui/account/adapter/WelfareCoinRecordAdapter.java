package com.cylanex.sdk.ui.account.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.WelfareCoinRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 福利币明细列表的适配器（与平台币明细共用行布局）
 */
public class WelfareCoinRecordAdapter extends BaseAdapter {

    private final List<WelfareCoinRecord> currentList = new ArrayList<>();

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
        Context context = parent.getContext();
        WelfareCoinRecord item = getItem(position);
        WalletRecordAdapter.ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_wallet_record"), null);
            holder = new WalletRecordAdapter.ViewHolder();
            holder.title = (TextView) ResHelper.findViewById(convertView, "xt_tv_record_title");
            holder.time = (TextView) ResHelper.findViewById(convertView, "xt_tv_record_time");
            holder.amount = (TextView) ResHelper.findViewById(convertView, "xt_tv_record_amount");
            convertView.setTag(holder);
        } else {
            holder = (WalletRecordAdapter.ViewHolder) convertView.getTag();
        }
        holder.title.setText(item.getTitle());
        holder.time.setText(item.getCreatetime());
        WalletRecordAdapter.bindAmount(holder.amount, item.getType(), item.getAmount());
        return convertView;
    }
}
