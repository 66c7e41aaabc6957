/*
 * Shows platform-coin transaction rows from an internal list that each update replaces or extends.
 * Row binding lives in the static bindRecord, and the welfare-coin adapter reuses it for the same
 * layout and sign handling.
 */
package com.cylanex.sdk.ui.account.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.WalletRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 平台币明细列表的适配器
 */
public class WalletRecordAdapter extends BaseAdapter {

    private final List<WalletRecord> currentList = new ArrayList<>();

    /**
     * isRefresh true replaces the rows and false appends; receive must be non-null.
     */
    public void setDataChanged(List<WalletRecord> receive, boolean isRefresh) {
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
    public WalletRecord getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WalletRecord item = getItem(position);
        return bindRecord(convertView, parent, item.getTitle(), item.getCreatetime(), item.getType(), item.getAmount());
    }

    /**
     * 明细行（福利币明细共用）；type：1 收入，2 支出（与筛选条件一致）
     */
    static View bindRecord(View convertView, ViewGroup parent, String title, String time, String type, String amount) {
        Context context = parent.getContext();
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_wallet_record"), null);
            holder = new ViewHolder();
            holder.title = ResHelper.findViewById(convertView, "xt_tv_record_title");
            holder.time = ResHelper.findViewById(convertView, "xt_tv_record_time");
            holder.amount = ResHelper.findViewById(convertView, "xt_tv_record_amount");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(title);
        holder.time.setText(time);
        // Strips one leading sign so the shown sign comes only from type. E.g. "-30" with type "1"
        // shows "+30", and a null amount shows only the sign.
        String value = amount == null ? "" : amount.replaceFirst("^[+-]", "");
        // Only "1" counts as income. Any other type, null included, is shown with a minus sign and
        // the second color.
        if ("1".equals(type)) {
            holder.amount.setText(String.format("+%s", value));
            holder.amount.setTextColor(Color.parseColor("#0FC8C8"));
        } else {
            holder.amount.setText(String.format("-%s", value));
            holder.amount.setTextColor(Color.parseColor("#fff67940"));
        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView title;
        public TextView time;
        public TextView amount;
    }
}
