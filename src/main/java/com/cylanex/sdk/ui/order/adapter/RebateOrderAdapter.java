/*
 * Binds rebate orders to list rows that show the order number, game name, icon, apply time, a
 * coloured status label and an unread dot. The adapter owns its backing list: setDataChanged
 * replaces or extends it, and setOrderReadState marks a single entry as read. Each change calls
 * notifyDataSetChanged, so the list redraws from currentList.
 */
package com.cylanex.sdk.ui.order.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanex.sdk.core.image.ImageManagerImpl;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.ui.data.model.RebateOrderList;

import java.util.ArrayList;
import java.util.List;

/**
 * 返利订单列表的适配器
 */
public class RebateOrderAdapter extends BaseAdapter {

    /**
     * The only data source for getCount, getItem and getView.
     */
    private final List<RebateOrderList> currentList = new ArrayList<>();


    /**
     * Clears the list first when isRefresh is true and otherwise appends; receive must not be
     * null, because addAll is called on it.
     */
    public void setDataChanged(List<RebateOrderList> receive, boolean isRefresh) {
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(receive);
        LogHelper.d("刷新充值返利列表：" + currentList.size());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public RebateOrderList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across reloads.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        RebateOrderList item = getItem(position);
        ViewHolder holder;
        // A new row is inflated only when no recycled view exists, and its looked-up children are
        // cached in a holder stored as the view's tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(ResHelper.getLayout(context, "yc_item_rebate_order"), null);
            holder = new ViewHolder();
            holder.txtOrderNo = ResHelper.findViewById(convertView, "txtOrderNo");
            holder.imgGame = ResHelper.findViewById(convertView, "imgGame");
            holder.xt_iv_record_dot = ResHelper.findViewById(convertView, "xt_iv_record_dot");

            holder.txtGameName = ResHelper.findViewById(convertView, "txtGameName");
            holder.txtApplyStatus = ResHelper.findViewById(convertView, "txtApplyStatus");
            holder.txtApplyTime = ResHelper.findViewById(convertView, "txtApplyTime");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The prefix is five characters long, so the span starting at index 5 colours only the
        // order number.
        setSpannableStringBuilder(holder.txtOrderNo, "订单编号：" + item.getBtOrderNumber());
        holder.txtGameName.setText(item.getGameName());

        ImageManagerImpl.with().bind(holder.imgGame, item.getIcon());


        setSpannableStringBuilder(holder.txtApplyTime, "申请时间：" + item.getCreateTime());
        // Status 0 means under review, 1 reviewed, 2 rejected and 3 issued, and each status sets
        // its own label text, colour and background.
        if (item.getStatus() == 0) {
            setTxtApplyStatus(context, holder, "审核中", Color.parseColor("#FF28A848"), "yc_draw_item_background8");
        } else if (item.getStatus() == 1) {
            setTxtApplyStatus(context, holder, "已审核", Color.parseColor("#0FC8C8"), "yc_draw_item_background2");
        } else if (item.getStatus() == 3) {
            setTxtApplyStatus(context, holder, "已发放", Color.parseColor("#fff9f9f9"), "yc_draw_item_background");

        } else if (item.getStatus() == 2) {
            setTxtApplyStatus(context, holder, "已驳回", Color.parseColor("#fff9f9f9"), "yc_draw_item_background");

        }

        // The dot stays visible for every value except isRead equal to 1.
        if (item.getIsRead() == 1) {
            holder.xt_iv_record_dot.setVisibility(View.GONE);
        } else {
            holder.xt_iv_record_dot.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Sets the status label's text, text colour and a drawable found by name.
     */
    private void setTxtApplyStatus(Context context, ViewHolder holder, String commString, int color, String pic) {
        holder.txtApplyStatus.setText(commString);
        holder.txtApplyStatus.setTextColor(color);
        holder.txtApplyStatus.setBackgroundResource(ResHelper.getDrawableId(context, pic));

    }


    private void setSpannableStringBuilder(TextView txtView, String commString) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(commString);
        ForegroundColorSpan mColor = new ForegroundColorSpan(Color.parseColor("#f9f9f9"));
        // Colours from index 5 to the end, which assumes a five-character prefix like the two used
        // in getView; SPAN_EXCLUSIVE_INCLUSIVE means text added at the end would also take the
        // colour.
        spannableString.setSpan(mColor, 5, commString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        txtView.setText(spannableString);
    }


    /**
     * Caches the row's child views so that recycled rows skip the lookups.
     */
    public static class ViewHolder {

        private TextView txtOrderNo;
        public ImageView imgGame;
        public ImageView xt_iv_record_dot;
        public TextView txtGameName;
        public TextView txtApplyStatus;
        public TextView txtApplyTime;
    }

    /**
     * 设置已经读了
     */
    public void setOrderReadState(RebateOrderList item) {

        // Scans the list for the first entry whose id equals the item's id, marks it read and
        // redraws the list; if no entry matches, nothing changes.
        for (int i = 0; i < currentList.size(); i++) {
            if (currentList.get(i).getId() == item.getId()) {
                currentList.get(i).setIsRead(1);
                notifyDataSetChanged();
                break;
            }
        }
    }
}
