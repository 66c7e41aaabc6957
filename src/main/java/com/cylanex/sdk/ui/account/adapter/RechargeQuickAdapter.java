/*
 * Shows preset recharge amounts as tiles, and setData replaces the whole list on each call. Each
 * item's flags decide its label, whether its bonus is shown, and its background and text color.
 * This adapter only reads the selection flag and never changes it.
 */
package com.cylanex.sdk.ui.account.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.RechargeQuick;

import java.util.ArrayList;
import java.util.List;

/**
 * 平台币充值金额快捷选择的适配器
 */
public class RechargeQuickAdapter extends BaseAdapter {

    private final List<RechargeQuick> currentList = new ArrayList<>();

    /**
     * Clears first, so the tiles always match the last list passed in; data must be non-null.
     */
    public void setData(List<RechargeQuick> data) {
        currentList.clear();
        currentList.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public RechargeQuick getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        RechargeQuick item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_recharge_quick"), null);
            holder = new ViewHolder();
            holder.layout = ResHelper.findViewById(convertView, "xt_ll_recharge_quick");
            holder.amount = ResHelper.findViewById(convertView, "xt_tv_recharge_amount");
            holder.give = ResHelper.findViewById(convertView, "xt_tv_recharge_give");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A flag of 1 marks the custom-amount tile, which gets a fixed label instead of a number.
        if (item.getIs_user_define() == 1) {
            holder.amount.setText("自定义");
        } else {
            holder.amount.setText(String.format("%s元", item.getRecharge()));
        }
        // The bonus appears only on a preset tile with a positive bonus. A bonus of 0, or a custom
        // tile, sets the view to GONE so it takes no space.
        if (item.getIs_user_define() == 0 && item.getGive() > 0) {
            holder.give.setText(String.format("送%s", item.getGive()));
            holder.give.setVisibility(View.VISIBLE);
        } else {
            holder.give.setVisibility(View.GONE);
        }

        // is_select 1 picks the second background drawable and the first text color; any other
        // value uses the normal drawable and the second color.
        boolean isSelect = item.getIs_select() == 1;
        String resName = isSelect ? "yc_draw_item_background2" : "yc_draw_item_background";
        holder.layout.setBackgroundResource(ResHelper.getDrawableId(context, resName));
        holder.amount.setTextColor(isSelect ? Color.parseColor("#0FC8C8") : Color.parseColor("#F9F9F9"));
        return convertView;
    }

    public static class ViewHolder {
        public LinearLayout layout;
        public TextView amount;
        public TextView give;
    }
}
