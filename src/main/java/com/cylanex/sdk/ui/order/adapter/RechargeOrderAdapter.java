/*
 * Binds recharge orders to list rows that show the order number, creation time, goods name, a
 * status label and the amount. setDataChanged replaces or appends the backing list and redraws,
 * and getView recycles rows through a view holder. Tapping an order number copies it and confirms
 * with a toast.
 */
package com.cylanex.sdk.ui.order.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.ui.data.model.RechargeOrderList;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值订单列表的适配器
 */
public class RechargeOrderAdapter extends BaseAdapter {

    /**
     * Backing list owned by the adapter; the getCount, getItem and getView methods all read it.
     */
    private final List<RechargeOrderList> currentList = new ArrayList<>();


    /**
     * isRefresh true replaces the rows, and false appends them; receive must not be null.
     */
    public void setDataChanged(List<RechargeOrderList> receive, boolean isRefresh) {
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
    public RechargeOrderList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        final RechargeOrderList item = getItem(position);
        ViewHolder holder;
        // A new row is inflated only when no recycled view is given, and its child lookups are
        // cached in the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_recharge_order"), null);
            holder = new ViewHolder();
            holder.orderId = ResHelper.findViewById(convertView, "xt_tv_spend_order_id");
            holder.orderCreateTime = ResHelper.findViewById(convertView, "xt_tv_spend_order_create_time");
            holder.orderCommName = ResHelper.findViewById(convertView, "xt_tv_spend_order_comm_name");
            holder.orderStates = ResHelper.findViewById(convertView, "xt_tv_spend_order_status");
            holder.orderAmount = ResHelper.findViewById(convertView, "xt_tv_spend_order_amount");

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.orderId.setText(String.format("订单号：%s", item.getOrderNumber()));
        holder.orderCreateTime.setText(item.getCreateTime());
        holder.orderCommName.setText(String.format("购买游戏内%s商品", item.getOrderGoodsName()));

        // Status sets the label and both colours: 0 means awaiting payment, 1 paid, 2 unpaid and 4
        // closed.
        switch (item.getStatus()) {
            case 0:
                holder.orderStates.setText("待支付");

                holder.orderStates.setTextColor(Color.parseColor("#fff67940"));
                holder.orderAmount.setTextColor(Color.parseColor("#fff67940"));
                break;
            case 1:
                holder.orderStates.setText("支付完成");

                holder.orderStates.setTextColor(Color.parseColor("#969696"));
                holder.orderAmount.setTextColor(Color.parseColor("#aeaeae"));
                break;
            case 2:
                holder.orderStates.setText("未支付");

                holder.orderStates.setTextColor(Color.parseColor("#fff67940"));
                holder.orderAmount.setTextColor(Color.parseColor("#fff67940"));
                break;
            case 4:
                holder.orderStates.setText("已关闭");
                holder.orderStates.setTextColor(Color.parseColor("#969696"));
                holder.orderAmount.setTextColor(Color.parseColor("#aeaeae"));
                break;
            // Any other status gets a blank label and a grey amount; the label's colour is left
            // unchanged.
            default:
                holder.orderStates.setText("");
                holder.orderAmount.setTextColor(Color.parseColor("#aeaeae"));
                break;
        }

        // Amounts are shown as a spend, so an amount of 6 appears as "-6".
        holder.orderAmount.setText(String.format("-%s", item.getOrderAmount()));

        // The listener is set again on each bind, so a recycled row copies the order number it
        // shows now.
        holder.orderId.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // The Runnable shows the success toast once the number has been copied.
                TextHelper.plainText(item.getOrderNumber(), new Runnable() {

                    @Override
                    public void run() {
                        ToastHelper.show("订单号复制成功!");
                    }
                });
            }
        });


        return convertView;
    }


    /**
     * Holds the five text views looked up once for each inflated row.
     */
    public static class ViewHolder {

        public TextView orderId;
        public TextView orderCreateTime;
        public TextView orderCommName;
        public TextView orderStates;
        public TextView orderAmount;
    }
}
