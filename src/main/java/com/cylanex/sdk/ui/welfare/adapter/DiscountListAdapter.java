/*
 * Feeds a list view with discount coupon rows held in memory, filled through setDataChanged
 * (replace or append) and updated after a claim through notifyDataChanged, which marks the
 * matching coupon as received. getView trims the last three characters from the amount and
 * threshold strings for display, styles the status button by is_receive, and shows the
 * unlimited-claim image and tip by is_term with matching bottom padding. A tap on the row's
 * rlStart area passes the coupon to the consumer set through setOnReceiveCallback, whatever its
 * state.
 */
package com.cylanex.sdk.ui.welfare.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.DiscountList;

import java.util.ArrayList;
import java.util.List;

public class DiscountListAdapter extends BaseAdapter {

    private final List<DiscountList> currentList = new ArrayList<>();

    /**
     * Read at click time; while it is null, taps are ignored.
     */
    private OnConsumer<DiscountList> onReceiveCallback;

    public void setOnReceiveCallback(OnConsumer<DiscountList> callback) {
        this.onReceiveCallback = callback;
    }

    /**
     * isRefresh true replaces the held coupons; false appends the new page after them.
     */
    public void setDataChanged(List<DiscountList> dataChanged, boolean isRefresh) {
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(dataChanged);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public DiscountList getItem(int position) {
        return currentList.get(position);
    }

    /**
     * The position doubles as the id, so it changes when the list is refreshed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final DiscountList item = getItem(position);
        Context context = parent.getContext();
        // Views are looked up once per inflated row and kept in its tag; recycled rows read them
        // back from there.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_discount"), null);
            holder = new ViewHolder();
            holder.tvDiscountDenomination = ResHelper.findViewById(convertView, "xt_tv_discount_denomination");
            holder.tvUseCondition = ResHelper.findViewById(convertView, "xt_tv_use_condition");
            holder.tvStatus = ResHelper.findViewById(convertView, "xt_tv_status");
            holder.rlStart = ResHelper.findViewById(convertView, "rlStart");
            holder.tvDiscountName = ResHelper.findViewById(convertView, "xt_tv_discount_name");
            holder.tvDiscountRange = ResHelper.findViewById(convertView, "xt_tv_discount_range");
            holder.tvDiscountValidityPeriod = ResHelper.findViewById(convertView, "xt_tv_discount_validity_period");
            holder.xt_tv_receive_tip = ResHelper.findViewById(convertView, "xt_tv_receive_tip");
            holder.xt_iv_infinite_receive = ResHelper.findViewById(convertView, "xt_iv_infinite_receive");
            holder.xt_ll_margin = ResHelper.findViewById(convertView, "xt_ll_margin");

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Drops the last three characters, e.g. an amount of "20.00" is shown as "20"; the string
        // needs at least three characters for substring to succeed.
        String amount = item.getAmount();
        amount = amount.substring(0, amount.length() - 3);
        holder.tvDiscountDenomination.setText(amount);
        // is_receive 0 shows the claim button in dark text on its own background; any other value
        // shows the grey claimed style. Text, colour and background are all reset because the row
        // may be recycled from the other state.
        if (item.getIs_receive() == 0) {
            // 领取
            holder.tvStatus.setText("立即领取");
            holder.tvStatus.setTextColor(Color.parseColor("#693E02"));
            holder.tvStatus.setBackgroundResource(ResHelper.getDrawableId(context,"yc_draw_item_background5"));
        } else {
            // 不可领取
            holder.tvStatus.setText("已领取");
            holder.tvStatus.setTextColor(Color.parseColor("#D0D0D0"));
            holder.tvStatus.setBackgroundResource(ResHelper.getDrawableId(context, "yc_draw_item_background"));
        }


        // is_term 1 shows the unlimited-claim image; the receive tip then appears only for an
        // already received coupon, and the bottom padding shrinks from 5dp to 2dp to make room for
        // it. Every branch sets padding and visibility so nothing carries over from a recycled
        // row.
        if (item.getIs_term() == 1) {
            holder.xt_iv_infinite_receive.setVisibility(View.VISIBLE);
            if (item.getIs_receive() == 1) {
                holder.xt_tv_receive_tip.setVisibility(View.VISIBLE);
                holder.xt_ll_margin.setPadding(0, 0, 0, DisplayHelper.dp2px(context, 2));

            } else {
                holder.xt_tv_receive_tip.setVisibility(View.GONE);
                holder.xt_ll_margin.setPadding(0, 0, 0, DisplayHelper.dp2px(context, 5));
            }
        } else {
            holder.xt_iv_infinite_receive.setVisibility(View.GONE);
            holder.xt_tv_receive_tip.setVisibility(View.GONE);
            holder.xt_ll_margin.setPadding(0, 0, 0, DisplayHelper.dp2px(context, 5));
        }

        // Trimmed like the amount: a threshold of "100.00" yields "满100可用", meaning usable from
        // 100.
        String startfee = item.getThreshold();
        String subStringStartfee = startfee.substring(0, startfee.length() - 3);
        holder.tvUseCondition.setText(String.format("满%1$s可用", subStringStartfee));
        holder.tvDiscountName.setText(item.getName());
        holder.tvDiscountRange.setText(String.format("适用范围:%s", item.getRange()));

        holder.tvDiscountValidityPeriod.setText(String.format("有效期至:%s", item.getExpire()));
        // Rebound on every bind so the listener captures this position's coupon. The callback
        // fires for received coupons too; telling them apart is left to the consumer.
        holder.rlStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onReceiveCallback != null) {
                    onReceiveCallback.accept(item);
                }
            }
        });
        return convertView;
    }

    /**
     * Matches by id and stops at the first hit; with no match nothing changes and no redraw
     * happens. It sets is_receive to 1 on the held item, so that row redraws in the claimed style.
     */
    public void notifyDataChanged(DiscountList data) {
        for (int i = 0; i < currentList.size(); i++) {
            if (currentList.get(i).getId() == data.getId()) {
                currentList.get(i).setIs_receive(1);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Holds a row's views, built once per inflated row.
     */
    public static class ViewHolder {

        public TextView tvDiscountDenomination;

        public TextView tvUseCondition;

        public TextView tvStatus;

        public RelativeLayout rlStart;

        public TextView xt_tv_receive_tip;

        public TextView tvDiscountName;

        public TextView tvDiscountRange;

        public TextView tvDiscountValidityPeriod;
        public ImageView xt_iv_infinite_receive;
        public LinearLayout xt_ll_margin;
    }
}
