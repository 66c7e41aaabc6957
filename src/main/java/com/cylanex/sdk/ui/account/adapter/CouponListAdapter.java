/*
 * Feeds coupon rows to a list view from an internal list that each update either replaces or
 * extends. A single TicketType set on the adapter decides the status text, text colors and row
 * alpha for every row, so the whole list is drawn as one category. Rows are inflated by resource
 * name, and their child views are cached in a ViewHolder kept as the row's tag.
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
import com.cylanex.sdk.ui.data.model.CouponList;
import com.cylanex.sdk.ui.data.model.TicketType;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的优惠券列表的适配器
 */
public class CouponListAdapter extends BaseAdapter {

    private final List<CouponList> currentList = new ArrayList<>();

    /**
     * Applies to every row. setType does not call notifyDataSetChanged, so a change shows on the
     * next redraw.
     */
    private TicketType type = TicketType.UNUSED;

    public void setType(TicketType type) {
        this.type = type;
    }

    /**
     * isRefresh true replaces the current rows and false appends after them. receive must be
     * non-null, since addAll is called on it.
     */
    public void setDataChanged(List<CouponList> receive, boolean isRefresh) {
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
    public CouponList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        CouponList item = getItem(position);
        ViewHolder holder;
        // A null convertView means a new row, so the layout is inflated and its views cached;
        // otherwise the holder comes back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_coupon_list"), null);
            holder = new ViewHolder();
            holder.amount = ResHelper.findViewById(convertView, "xt_tv_coupon_amount");
            holder.condition = ResHelper.findViewById(convertView, "xt_tv_coupon_condition");
            holder.name = ResHelper.findViewById(convertView, "xt_tv_coupon_name");
            holder.range = ResHelper.findViewById(convertView, "xt_tv_coupon_range");
            holder.expire = ResHelper.findViewById(convertView, "xt_tv_coupon_expire");
            holder.status = ResHelper.findViewById(convertView, "xt_tv_coupon_status");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Amounts pass through formatMoney, so "10.00" shows as "10" while "10.50" is unchanged.
        holder.amount.setText(formatMoney(item.getAmount()));
        holder.condition.setText(String.format("满%s可用", formatMoney(item.getStartFee())));
        holder.name.setText(item.getName());
        holder.range.setText(String.format("适用范围:%s", item.getRange()));
        holder.expire.setText(String.format("有效期至:%s", item.getExpire()));

        // 已使用、已过期的优惠券置灰
        switch (type) {
            case USED:
                holder.status.setText("已使用");
                break;
            case EXPIRED:
                holder.status.setText("已过期");
                break;
            default:
                holder.status.setText("未使用");
                break;
        }
        // Only UNUSED rows get the first color set and full alpha. Every other type uses the
        // second colors and 0.6 alpha.
        boolean isUnused = type == TicketType.UNUSED;
        holder.amount.setTextColor(isUnused ? Color.parseColor("#fff67940") : Color.parseColor("#8a8a8a"));
        holder.condition.setTextColor(isUnused ? Color.parseColor("#fff67940") : Color.parseColor("#8a8a8a"));
        holder.status.setTextColor(isUnused ? Color.parseColor("#0FC8C8") : Color.parseColor("#8a8a8a"));
        convertView.setAlpha(isUnused ? 1.0f : 0.6f);
        return convertView;
    }

    /**
     * 去掉金额末尾的".00"
     */
    private static String formatMoney(String money) {
        if (money != null && money.endsWith(".00")) {
            return money.substring(0, money.length() - 3);
        }
        return money;
    }

    public static class ViewHolder {
        public TextView amount;
        public TextView condition;
        public TextView name;
        public TextView range;
        public TextView expire;
        public TextView status;
    }
}
